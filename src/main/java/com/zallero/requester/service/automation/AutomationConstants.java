/*
 * Shared automation constants: data store column names and training statuses, the job data table
 * name, model type identifiers, system parameter names, delimiters and a title prefix. The private
 * constructor blocks instantiation.
 */
package com.zallero.requester.service.automation;

import java.util.Arrays;
import java.util.List;

public class AutomationConstants {

    public static final String DS_COLUMN_TRAIN_STATUS = "train_status";
    public static final String DS_COLUMN_TAGGED_TEXT_HASH = "tagged_text_hash";
    public static final String DS_COLUMN_TAGGED_TEXT = "tagged_text";

    public static final String DS_TRAINING_NEW_STATUS = "NEW";
    public static final String DS_TRAINING_PRODUCTION_STATUS = "PRODUCTION";

    public static final String DS_JOB_DATA_TABLE = "WFML_Job_Data";

    private AutomationConstants() {}

    /**
     * Only the train status and tagged text hash columns are reserved; tagged_text is not. The
     * Arrays.asList list is fixed-size, so adding or removing throws, though elements can still be
     * replaced.
     */
    public static final List<String> DS_RESERVED_COLUMNS = Arrays.asList(DS_COLUMN_TRAIN_STATUS, DS_COLUMN_TAGGED_TEXT_HASH);

    public static final String AUTOMATION_MODEL_TYPE_IE = "information_extraction";
    public static final String AUTOMATION_MODEL_TYPE_RE = "information_and_relation_extraction";
    public static final String AUTOMATION_MODEL_TYPE_CL = "classify";
    public static final String AUTOMATION_MODEL_TYPE_ONTOLOGY_CL = "ontology_classify";

    public static final String PARAM_IE_EXTRACT_SUCCESS = "_sys_ie_extract_success";
    public static final String PARAM_GROUP = "_sys_group";
    public static final String PARAM_GROUP_PROBABILITY = "_sys_group_probability";

    /**
     * The pipe used for tags is a regex metacharacter, so it needs escaping if passed to
     * String.split.
     */
    public static final String GROUP_DELIMETER = "~";
    public static final String TAG_DELIMETER = "|";
    public static final String AUTOMATED_TITLE_PREFIX = "AutoML: ";
}
