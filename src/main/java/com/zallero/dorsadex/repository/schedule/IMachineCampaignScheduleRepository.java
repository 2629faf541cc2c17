/*
 * Repository contract for MachineCampaignSchedule entities, using only the generic operations.
 */
package com.zallero.dorsadex.repository.schedule;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.MachineCampaignSchedule;

public interface IMachineCampaignScheduleRepository extends IGenericRepository<MachineCampaignSchedule, Long> {
}
