/*
 * Keeps a cluster-wide Hazelcast set of qualification ids marked as fresh. Callers add ids and
 * test membership, and AmazonClientAdapter.processReviewableHIT empties the whole set at the end
 * of each hit review pass.
 */
package com.zallero.objective.common;

import com.hazelcast.core.ISet;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Shared set of fresh worker qualifications.
 */
@Component
public class SharedData {

    private static final Logger logger = LoggerFactory.getLogger(SharedData.class);

    @Autowired
    private ISet freshWorkerQualifications;

    public void addFreshWorkerQualification(String qualificationId) {
        logger.debug("Adding fresh worker qualification for {}", qualificationId);

        freshWorkerQualifications.add(qualificationId);
    }

    public void clearFreshWorkerQualifications() {
        // The clear and its log line are skipped when the set is empty; isNotEmpty also treats a
        // null set as empty.
        if (CollectionUtils.isNotEmpty(freshWorkerQualifications)) {
            logger.debug("Clearing fresh worker qualifications {}", freshWorkerQualifications);

            freshWorkerQualifications.clear();
        }
    }

    public boolean hasFreshWorkerQualification(String qualificationId) {

        boolean result = freshWorkerQualifications.contains(qualificationId);
        // Only found ids are logged, so misses produce no log output.
        if (result) {
            logger.debug("Checking if fresh worker qualification exists {}, result={}", qualificationId, true);
        }

        return result;
    }
}
