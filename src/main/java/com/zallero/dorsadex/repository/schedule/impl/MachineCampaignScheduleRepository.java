/*
 * Implements the machine campaign schedule repository entirely through the inherited generic
 * repository. It is registered as a Spring repository bean with no custom queries.
 */
package com.zallero.dorsadex.repository.schedule.impl;

import com.zallero.dorsadex.repository.schedule.IMachineCampaignScheduleRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.MachineCampaignSchedule;
import org.springframework.stereotype.Repository;

@Repository
public class MachineCampaignScheduleRepository extends GenericRepository<MachineCampaignSchedule, Long> implements IMachineCampaignScheduleRepository {
}
