/*
 * Holds the names of request parameters and attributes used when serving tasks; the private
 * constructor means it cannot be instantiated from outside.
 */
package com.zallero.appliance.taskrender;

public class TaskRequestParams {

	private TaskRequestParams() {
	}

	public static final String ASSIGNMENT_ID_REQUEST_PARAMETER = "assignmentId";

	public static final String WORKER_ID_REQUEST_PARAMETER = "workerId";

	public static final String SUBMISSION_UUID_REQUEST_PARAMETER = "submissionUUID";

	//uuid of hit
	public static final String HIT_ID_REQUEST_PARAMETER = "hitId";
	/**
	 * Its value differs from ASSIGNMENT_ID_REQUEST_PARAMETER, so the two constants name separate
	 * parameters.
	 */
	public static final String COMPLETE_ASSIGNMENT_ID_REQUEST_PARAMETER = "completeAssignmentId";

	public static final String MARK_QUESTION_ID_PARAMETER = "markQuestionId";

	public static final String FAILED_TEST_ID_REQUEST_ATTRIBUTE = "failedTestId";
	public static final String FAILED_TEST_COUNTER = "failedTestCount";
	public static final String FAILED_TEST_DATA = "failedTestData";
	public static final String FAILED_TEST_DATA_STATISTICS = "failedTestDataStatistics";
	public static final String VIEW_MODE_ATTRIBUTE = "viewMode";

	/**
	 * Same string as TaskTemplateParams.LICENSE_UUID, just as SUBMISSION_UUID_REQUEST_PARAMETER
	 * matches TaskTemplateParams.SUBMISSION_UUID, so changing one value without the other splits
	 * them apart.
	 */
	public static final String LICENSE_UUID = "licenseUUID";

	public static final String RETURNED_ASSIGNMENT_ID = "returnedAssignmentId";

	public static final String ASSIGNMENT_ACCEPT_TIME = "assignmentAcceptTime";

	public static final String TASK_PREVIEW_TOKEN = "taskPreviewToken";

}
