/*
 * Declares queries and status transitions for ScheduledUploadRequirement on top of IBaseService:
 * lookups by data source, campaign or machine schedule, listings without deleted entries, a count
 * of triggered runs, status setters and checks by id, and a failure flag toggle.
 */
package com.zallero.requester.service.schedule;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignDataSource;
import com.zallero.requester.model.MachineCampaignSchedule;
import com.zallero.requester.model.ScheduledUploadRequirement;
import com.zallero.requester.service.IBaseService;

import java.util.List;

/**
 * Service interface that provides extra functionality for
 * ScheduledUploadRequirements, like deleting them not really, but softly (i.e.
 * changing status to DELETED, but not actually deleting them).
 */
public interface IScheduledUploadRequirementService extends IBaseService<ScheduledUploadRequirement, Long> {
	List<Long> getAllIds();
	List<ScheduledUploadRequirement> findByCampaignDataSource(CampaignDataSource cds);
	ScheduledUploadRequirement getByMachineCampaignSchedule(MachineCampaignSchedule campaignSchedule, String... eagerAttributes);
	ScheduledUploadRequirement getByMachineCampaignScheduleId(Long machineCampaignScheduleId);
	/**
	 * eagerAttributes names associations to fetch together with the requirement; the
	 * implementation accepts a null array here.
	 */
	ScheduledUploadRequirement getByMachineCampaignScheduleId(Long machineCampaignScheduleId, String... eagerAttributes);
	List<ScheduledUploadRequirement> findAllWithDependencies();
	List<ScheduledUploadRequirement> findAllExcludeDeleted(String... eagerAttributes);
	/**
	 * Counts the runs recorded for the requirement with this id.
	 */
	long getNumberOfTriggeredRuns(Long scheduledUploadRequirementId);
	void setPaused(Long id);
	boolean isPaused(Long id);
	void setPending(Long id);
	void setStarted(Long id);
	boolean isStarted(Long id);
	boolean isPending(Long id);
	void setEnded(Long id);
	List<ScheduledUploadRequirement> findByCampaign(Campaign campaign);
	/**
	 * Sets the failed flag to the given value; a null id does nothing.
	 */
	void changeFailureMarker(Long scheduleRequirementId, boolean failed);
}
