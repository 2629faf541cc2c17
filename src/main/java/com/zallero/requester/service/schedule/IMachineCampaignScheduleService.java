/*
 * Declares persistence operations on MachineCampaignSchedule: delete, merge, save and load by id,
 * the legacy and cron schedule listings, an activity check by id and lookup by campaign id.
 */
package com.zallero.requester.service.schedule;

import com.zallero.requester.model.MachineCampaignSchedule;

import java.util.List;

public interface IMachineCampaignScheduleService {

	MachineCampaignSchedule delete(Long id);

	MachineCampaignSchedule merge(MachineCampaignSchedule machineCampaignSchedule);

	void save(MachineCampaignSchedule machineCampaignSchedule);

	MachineCampaignSchedule getById(Long id);

	List<MachineCampaignSchedule> getActualLegacy();

	List<MachineCampaignSchedule> getCronSchedulers();
	
	boolean isActive(Long id);
	
	public List<MachineCampaignSchedule> findByCampaignId(Long campaignId);
}
