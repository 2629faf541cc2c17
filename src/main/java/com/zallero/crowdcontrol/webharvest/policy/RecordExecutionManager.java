/*
 * Gates record execution by source in two ways. canExecute asks the availability policy whether
 * the source's time window is open. waitExecute blocks the caller in that source's throttling
 * queue. updateSourceExecution pushes a changed source only into the policies whose relevant
 * fields differ.
 */
package com.zallero.crowdcontrol.webharvest.policy;

import com.zallero.requester.model.MachineCampaignSource;

import java.util.Comparator;
import java.util.Date;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RecordExecutionManager {

    private final static Logger logger = LoggerFactory.getLogger(RecordExecutionManager.class);

    private final AvailabilityExecutionPolicy availabilityPolicy;
    private final RecordThrottlingExecutionPolicy throttlingPolicy;

    /**
     * Throttling queues depend only on tps and the two ordering flags, so any difference in these
     * rebuilds the queue.
     */
    private static Comparator<MachineCampaignSource> throttlingPolicyComparator =
            Comparator
                    .comparing(MachineCampaignSource::getTps)
                    .thenComparing((Function<MachineCampaignSource, Boolean>) MachineCampaignSource::isEquallyDistributeLoad)
                    .thenComparing((Function<MachineCampaignSource, Boolean>) MachineCampaignSource::isPrioritizeEarlierRuns);
    /**
     * Null availability sorts first, so two null expressions compare equal and trigger no refresh.
     */
    private Comparator<MachineCampaignSource> availabilityPolicyComparator =
            Comparator.comparing(MachineCampaignSource::getAvailability, Comparator.nullsFirst(Comparator.naturalOrder()));

    @Autowired
    public RecordExecutionManager(AvailabilityExecutionPolicy availabilityPolicy,
                                  RecordThrottlingExecutionPolicy throttlingPolicy) {
        this.availabilityPolicy = availabilityPolicy;
        this.throttlingPolicy = throttlingPolicy;
    }

    /**
     * Synchronized so two concurrent updates cannot interleave their refreshes. A null old source
     * means the source is new, so both policies are refreshed. A throttling refresh stops the old
     * queue, which is why it is skipped when nothing relevant changed.
     */
    public synchronized void updateSourceExecution(MachineCampaignSource oldSource, MachineCampaignSource newSource) {
        if (oldSource == null || availabilityPolicyComparator.compare(oldSource, newSource) != 0) {
            availabilityPolicy.updateAvailabilityExecutionPolicy(newSource);
            logger.debug("Availability policy is updated for the source #{}", newSource.getId());
        }

        if (oldSource == null || throttlingPolicyComparator.compare(oldSource, newSource) != 0) {
            throttlingPolicy.updateThrottlingExecutionPolicy(newSource);
            logger.debug("Throttling policy is updated for the source #{}", newSource.getId());
        }
    }

    public void waitExecute(Long sourceId, Long stepId, Date startDate) {
        throttlingPolicy.execute(sourceId, stepId, startDate);
    }

    public boolean canExecute(Long sourceId) {
        // A step with no source ID is never gated.
        if (sourceId == null) {
            return true;
        }

        return isSourceAvailable(sourceId);
    }

    private boolean isSourceAvailable(Long sourceId) {
        return availabilityPolicy.isSourceAvailable(sourceId);
    }
}
