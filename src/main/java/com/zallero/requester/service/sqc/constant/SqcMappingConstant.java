package com.zallero.requester.service.sqc.constant;

/**
 * SQC application mapping constants.
 */
public interface SqcMappingConstant {

	/**
	 * Determines whether additional inspection is needed for next data record
	 */
	String MAPPING_IS_NEED_INSPECT = "/isNeedInspect";

	/**
	 * Adds result of invocation evaluation.
	 */
	String MAPPING_ADD_RESULT = "/addResult";

	/**
	 * Determines whether additional inspection is needed within the batch
	 */
	String MAPPING_IS_INSPECTION_REQUIRED = "/isInspectionRequired";

	/**
	 * Creates batch.
	 */
	String MAPPING_ASSEMBLE_BATCH = "/assembleBatch";

	/**
	 * Adds result of inspection to the batch statistics.
	 */
	String MAPPING_ADD_INSPECTION_RESULT = "/addInspectionResult";

	/**
	 * Gets batch status.
	 */
	String MAPPING_GET_BATCH_STATUS = "/getBatchStatus";

	/**
	 * Resets discontinuation.
	 */
	String MAPPING_RESET_DISCONTINUE = "/resetDiscontinue";


	/**
	 * Get number of continuous inspection failures.
	 */
	String MAPPING_GET_CONTINUOUS_FAILED_COUNT = "/getContinuousFailedCount";
}
