package com.zallero.requester.service.batch;

import com.zallero.requester.model.Run;

import org.springframework.stereotype.Service;

/**
 * Spring does not instantiate interfaces, so this annotation alone registers no bean; an
 * implementing class must be a component itself.
 */
@Service
public interface IRunBatchService {

    /**
     * Adjusts run generation settings by type of hit
     *
     * @param run         - run to be adjusted
     * @param isBatchable - basic(nonbatchable) or bacthable hit
     */
    void changeRunHitType(Run run, boolean isBatchable);
}
