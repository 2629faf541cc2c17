package com.dorsadex.service.run;

import com.zallero.requester.model.Run;

/**
 * Contract for resuming paused hits of a run in batches, one transaction per batch, and for moving
 * the run back to machine processing.
 */
public interface IUpdateRunStatusService {

    /**
     * Restores previous status of PAUSED hits for run {@code run}, using
     * {@link com.zallero.requester.model.enums.AwsHitProcessingStatusEnum#SUBMITTED} as default.
     * Hits are updated in batches using {@code batchSize} param. Process starts from the beginning of the list with offset
     * {@code offset}.<p> If after updating hits for list with offset {@code offset} there are remaining hits,
     * then next batch should be executed with offset shifted by {@code batchSize}:
     * <pre>restorePreviousHitsStatusBatch(run, batchSize, offset + batchSize)</pre>
     * <p>
     * It is recommended NOT to run updates in the context of one transaction.
     * Use {@link org.springframework.transaction.annotation.Propagation#REQUIRES_NEW} for propagation.
     *
     * @param run       run that contains hits
     * @param batchSize maximum size of batch
     * @param offset    offset from the beginning of the list
     * @return {@code true}, if any hit was updated, {@code false} otherwise
     */
    boolean restorePreviousHitsStatusBatch(Run run, int batchSize, int offset);
}
