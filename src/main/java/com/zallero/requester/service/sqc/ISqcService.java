package com.zallero.requester.service.sqc;

import java.util.Map;

/**
 * Service interface for interaction with request validation and data inspection
 * system
 */
public interface ISqcService {

	/**
	 * Checks whether the next record needs to be inspected.
	 *
	 * @param sourceId
	 *            - Unique source identifier
	 * @param identifier
	 *            - Executor or data creator identifier
	 * @param executorType
	 *            - Executor type which created the record
	 * @param name - name
	 * @param targetQuality
	 *            - Target quality level
	 * @return - flag whether the record must be inspected or not
	 */
	boolean isNeedInspectNextResult(String sourceId,
			String identifier, String executorType, String name, double targetQuality);

	/**
	 * Adds inspection result to the statistics. Also triggers adaptive control
	 * system to update the semaphore.
	 *
	 * @param sourceId
	 *            - Unique source identifier
	 * @param identifier
	 *            - Executor or data creator identifier
	 * @param executorType
	 *            - Executor type which created the record
	 * @param name - name
	 * @param verificationResult
	 *            - Inspection result: 1 - Valid, 0 Invalid.
	 * @param targetQuality
	 *            - Target quality level.
	 */
	void addInspectionResult(String sourceId,
			String identifier, String executorType, String name, double verificationResult, double targetQuality);

	/**
	 * Creates batch which will be committed/rejected according to the control
	 * algorithm selected.
	 *
	 * @param sourceId
	 *            - Unique source id.
	 * @param identifier
	 *            - Executor or data creator identifier.
	 * @param executorType
	 *            - Executor type which created the record.
	 * @param targetQuality
	 *            - Target quality level.
	 * @param numOfRecords
	 *            - Number of records in a batch.
	 * @param extendTime
	 *            - Time to wait from the batch creation to the first check
	 *            inspection.
	 * @param expirationTime
	 *            - Batch expiration time
	 * @param productionMode
	 *            - Mode in which the batch operates: true-production or false -
	 *            test
	 * @return Map with batch create parameters
	 */
	Map assembleBatch(String sourceId, String identifier,
			String executorType, String name, double targetQuality, int numOfRecords, long extendTime,
			long expirationTime, boolean productionMode);

	/**
	 * Add inspection result to the batch statistics.
	 *
	 * @param batchUuid
	 *            - batch uuid.
	 * @param inspectionResult
	 *            - inspection result.
	 * @return Map with new algorithm, threshold, inspection policy, batch
	 *         decision non-persistent data.(No DB update)
	 */
	Map addInspectionResult(String batchUuid,
			double inspectionResult);

	/**
	 * Checks whether the next record needs to be inspected. It uses the batch
	 * policy evaluated inside the SQC application..
	 *
	 * @param batchUuid
	 *            - batch uuid.
	 * @return - flag whether the record must be inspected or not
	 */
	boolean isInspectionRequired(String batchUuid);

	/**
	 * Gets batch status.
	 *
	 * @param batchUuid
	 *            - batch uuid.
	 * @return batch status in SQC application
	 */
	String getBatchStatus(String batchUuid);

	/**
	 * Resets the discontinuation state in the SQC application for the given
	 * source and executor.
	 */
	void resetDiscontinue(String sourceId,
			String executorId, boolean productionMode);

	/**
	 * Returns number of continuously failed inspections
	 *
	 * @param sourceId Originating source ID
	 * @param identifier identifier or executor ID
	 * @return Number of continuous inspection failures
	 */
	int getContinuousFailedCount(String sourceId, String identifier);
}
