/*
 * Collects the string keys of a task template's data model as constants on an interface, so any
 * class implementing it can use the names unqualified. Several values equal names in
 * TaskRequestParams, such as "assignmentId", "workerId", "licenseUUID", "submissionUUID" and
 * "markQuestionId", so the same string serves as both a request name and a template key.
 */
package com.zallero.appliance.taskrender;

public interface TaskTemplateParams {

	/**
	 * Keys are case-sensitive strings. Renaming a constant leaves the output unchanged, while
	 * changing its value changes the key under which the entry is stored.
	 */
	public static final String COMPLETED = "completed";
	public static final String RUN = "run";
	public static final String TASK_ID_PARAM = "taskId";
	public static final String SUBMISSION_UUID = "submissionUUID";
	public static final String LICENSE_UUID = "licenseUUID";
	public static final String LICENSE = "license";
	public static final String CROWD_ID = "crowdId";
	public static final String ASSIGNMENT_ANSWERS = "assignmentAnswers";
	public static final String ASSIGNMENT_COUNT = "assignmentCount";
	public static final String ASSIGNMENT_ID = "assignmentId";
	public static final String WORKER_ID = "workerId";
	public static final String REQUEST_URL = "requestURL";
	public static final String WORKER = "worker";
	public static final String WORKER_CAMPAIGN_STATISTICS = "workerCampaignStatistics";
	public static final String WORKER_RUN_STATISTICS = "workerRunStatistics";
	public static final String WORKER_WORK_SETTING_STATISTICS = "workerWorkSettingStatistics";
	public static final String ASSIGNED_WORKER_ID = "assignedWorkerId";
	public static final String COUNTRY = "country";
	public static final String COUNTRY_CODE = "countryCode";

	/**
	 * The keys are one letter apart: QUESTIONS_LIST is "questions" and QUESTION_TEMPLATE is
	 * "question".
	 */
	public static final String QUESTIONS_LIST = "questions";
	public static final String QUESTION_TEMPLATE = "question";

	public static final String QUESTION_RESTRICTED_COUNTRIES = "restrictedCountries";

	/**
	 * These key strings are abbreviated, for example "qualTasksCount", so search by value rather
	 * than by constant name.
	 */
	public static final String NUMBER_OF_QUALIFICATION_TASKS = "qualTasksCount";
	public static final String NUMBER_OF_QUALIFICATION_TASKS_WORK_SETTING = "qualTasksWorkSettingCount";
	public static final String TOTAL_QUALIFIED_WORKERS = "totalQualifiedWorkers";
	public static final String QUALIFIED_WORKERS_LIMIT = "qualifiedWorkersLimit";
	public static final String CONST_QUALIFIED_WORKERS = "constQualifiedWorkers";

	public static final String QUALIFICATION_INSTRUCTION = "qualificationInstruction";

	/**
	 * FAQ_ITEMS and INSTRUCTIONS carry the "List" suffix in their values only.
	 */
	public static final String FAQ_ITEMS = "faqItemsList";
	public static final String ACCEPTED_TIME = "acceptedTime";

	public static final String TRAINING_DATA = "trainingData";
	public static final String TRAINING_RESULTS = "trainingResults";
	public static final String TRAINING_MESSAGES = "trainingMessages";
	public static final String TEST_INSTRUCTION_PARAMETERS = "testInstructionParameters";

	public static final String TEST_DATA = "testData";
	public static final String TEST_DATA_VALUES = "testDataValues";
	public static final String TEST_DATA_VALUES_STATISTICS = "testDataValuesStatistics";
	public static final String FAILED_TEST = "failedTest";

	public static final String INSTRUCTIONS = "instructionsList";

	public static final String ANSWERS_TITLE_MAP = "answersTitleMap";
	/**
	 * The value "mturkExternalSubmit" has no URL suffix; the secure variant adds only a "secure"
	 * prefix.
	 */
	public static final String MTURK_SUBMIT_FORM_URL = "mturkExternalSubmit";
	public static final String SECURE_MTURK_SUBMIT_FORM_URL = "secureMturkExternalSubmit";

	public static final String BONUS_TITLE = "bonusTitle";
	public static final String HIT_TYPE_PRICE = "hitTypePrice";
	public static final String SUBJECT = "subject";
	public static final String OOPS_HREF = "oopsHref";
	public static final String MARK_QUESTION_ID = "markQuestionId";

	public static final String HAS_UNREAD_INSTRUCTIONS = "hasUnreadInstructions";
	public static final String HAS_UNREAD_FAQ_ITEMS = "hasUnreadFAQItems";

	public static final String EVAL_VALUES = "evalValues";
	/**
	 * Unlike the other values, this one uses an underscore and capitals: "User_Agent".
	 */
	public static final String USER_AGENT = "User_Agent";
	public static final String CONTEXT_PATH = "contextPath";
	/**
	 * PREVIEW and SCID are wrapped in double underscores, which sets them apart from the ordinary
	 * camel-case keys.
	 */
	public static final String PREVIEW = "__PREVIEW__";
	public static final String SCID = "__SCID__";
	public static final String PREVIEW_ANSWERS = "previewAnswers";
	public static final String ONLINE_LEARNING_SERVICE_URL = "onlineLearningApplicationURL";
	public static final String ONLINE_LEARNING_EGID = "onlineLearningEGID";

	public static final String APPLICATION_CONFIG = "applicationConfig";
	public static final String S3_CONFIG = "s3Config";
	public static final String S3_SECURE_SERVICE = "s3SecureService";
	public static final String S3_URL_GENERATOR_TEMPLATE = "s3UrlGeneratorTemplate";

	public static final String APPLICATION_RESOURCE_URL = "applicationResourceUrl";

	/**
	 * The _IE suffix appears in the constant names only. Except for IS_CORRECT_ANSWER_IE
	 * ("isCorrectAnswerIe"), the values, such as "defaultValue" and "message", carry no such
	 * marker.
	 */
	public static final String IE_DEFAULT_TRAINING_ANSWERS = "ieDefaultTrainingAnswers";
	public static final String GRID_DEFAULT_TRAINING_ANSWERS = "gridDefaultTrainingAnswers";
	public static final String DEFAULT_VALUE_IE = "defaultValue";
	public static final String GOLD_ANSWER_IE = "goldAnswer";
	public static final String WORKER_ANSWER_IE = "workerAnswer";
	public static final String ORIGINAL_GOLD_ANSWER_IE = "originalGoldAnswer";
	public static final String MESSAGE_IE = "message";
	public static final String IS_CORRECT_ANSWER_IE = "isCorrectAnswerIe";

	/**
	 * The name says groups, but the key is "tabsCount".
	 */
	public static final String TRAINING_GROUPS_COUNT = "tabsCount";

	/**
	 * Despite the similar names, MTURK_SUBMIT_NAME ("mturkSubmit") and MTURK_SUBMIT_FORM_URL
	 * ("mturkExternalSubmit") are different keys.
	 */
	public static final String MTURK_SUBMIT_NAME = "mturkSubmit";
	public static final String MTURK_SUBMIT_VALUE_EMPTY = "empty";

	public static final String SUBMIT_DATA_TO_WF = "submitDataToWF";

	public static final String EXPRESS_LICENSE = "express";

	/**
	 * The value "showSuggestedTags" drops the IE prefix of the constant name.
	 */
	public static final String IE_SHOW_SUGGESTED_TAGS = "showSuggestedTags";

	public static final String SUPPORTED_DATE_FORMATS = "supportedDateFormats";

}
