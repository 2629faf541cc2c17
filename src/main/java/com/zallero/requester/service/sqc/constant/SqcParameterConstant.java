package com.zallero.requester.service.sqc.constant;

/**
 * SQC parameter constants
 */
public interface SqcParameterConstant {

	/**
	 * Originating source identifier.
	 */
	String PARAM_SOURCE_ID = "sourceId";

	/**
	 * Worker identifier or name.
	 */
	String PARAM_IDENTIFIER = "identifier";

	/**
	 * Executor type.
	 */
	String PARAM_EXECUTOR_TYPE = "executorType";

	/**
	 * Target entity name.
	 */
	String PARAM_NAME = "name";

	/**
	 * Target quality.
	 */
	String PARAM_TARGET_QUALITY = "targetQuality";

	/**
	 * Result of invocation to be pushed to Adaptive Control System
	 */
	String PARAM_RESULT = "result";

	/**
	 * Batch identifier.
	 */
	String PARAM_BATCH_UUID = "batchUuid";

	/**
	 * Number of records to inspect together.
	 */
	String PARAM_NUM_OF_RECORDS = "numOfRecords";

	/**
	 * Batch extend time.
	 */
	String PARAM_EXTEND_TIME = "extendTime";

	/**
	 * Batch expiration time.
	 */
	String PARAM_EXPIRATION_TIME = "expirationTime";

	/**
	 * Determines production mode.
	 */
	String PARAM_PRODUCTION_MODE = "productionMode";

}
