/*
 * Names and classifies the data columns and template content of moderation tasks. A column whose
 * name ends in "_input" holds input data, "hitid" and "rejected" are system columns, and every
 * other column is treated as output. Template mode is found by searching the template content for
 * fixed marker strings. addModerationFields applies the column rules to a submission's items and
 * fills the question DTO's input and output field lists.
 */
package com.zallero.appliance.util;

import com.zallero.appliance.model.QuestionDTO;
import com.zallero.model.HitSubmissionDataItemValue;
import com.zallero.requester.model.Template;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("nls")
public class ModerationDataUtil {

	public static final String INPUT_POSTFIX = "_input";
	public static final String ORIGINAL_POSTFIX = "_original";

	public static final String HITID_COLUMN = "hitid";
	public static final String REJECTED_COLUMN = "rejected";

	/** Marker for auto-generated templates for Moderation Tasks **/
	public static final String EDITABLE_MODE_MARKER = "<#--AUTO_GENERATED_FOR_MODERATION_WITH_EDITABLE_MODE-->";

	public static final String MACHINE_TASK_INPUT_DATA_MACRO = "<@inputDataForMachineTaskModeration";

	public static final String TEMPLATE_FILE_PATH = "/ftl/moderation.ftl";
	
	public static final String MODERATE_QUESTION_TITLE = "Moderate : %s";
	
	/**
	 * Used as a format pattern: the field name "city" gives the FreeMarker expression
	 * ${question.data['city']}.
	 */
	public static final String PREVIEW_DATA_FORMAT = "${question.data['%s']}";
	/** Fixed content for auto-generated template for Editable Mode **/
	public static final String ANSWER_MODERATION_DECISION = "Task Moderation Decision";
	public static final String ANSWER_MODERATION_COMMENTS = "Task Moderation Comments";
	public static final String ANSWER_CODE_MODERATION_DECISION = "task_moderation_decision";
	public static final String ANSWER_CODE_MODERATOR_COMMENTS = "task_moderator_comments";
	/**
	 * Choices are separated by "|", and each is written as label=value, so "Edit&Accept" stores
	 * the value "edited".
	 */
	public static final String OPTIONS_MODERATION_DECISION = "Accept=accepted|Edit&Accept=edited|Reject=rejected";
	public static final String OUTPUT_DATA_MARKER = "#outputFields";
	public static final String OUTPUT_DATA_MACRO = "<@outputDataForMachineTaskModeration question/>";

	/**
	 * Assumes the name ends in "_input" and cuts off its last six characters, so "city_input"
	 * gives "city"; a name shorter than six characters throws StringIndexOutOfBoundsException.
	 */
	public static String extractInputFieldName(String field) {
		return field.substring(0, field.length() - INPUT_POSTFIX.length());
	}

	public static String getInputFieldName(String field) {
		return field + INPUT_POSTFIX;
	}

	public static String getOriginalFieldName(String field) {
		return field + ORIGINAL_POSTFIX;
	}

	public static boolean isInputField(String field) {
		// column contains HIT Data
		return field.endsWith(INPUT_POSTFIX);
	}

	/**
	 * Anything that lacks the input suffix counts as output, including the system columns, so
	 * callers must filter those out first with isDefaultColumn, as addModerationFields does.
	 */
	public static boolean isOutputField(String field) {
		return !isInputField(field);
	}

	public static boolean isDefaultColumn(String column) {
		return HITID_COLUMN.equals(column) || REJECTED_COLUMN.equals(column);
	}

	/**
	 * Detection is a plain substring search for the marker anywhere in the content, so a template
	 * without the marker is read-only.
	 */
	public static boolean isEditableMode(Template template) {
		return template.getContent().contains(ModerationDataUtil.EDITABLE_MODE_MARKER);
	}

	public static boolean isReadOnlyMode(Template template) {
		return !isEditableMode(template);
	}

	public static boolean isTemplateForMachineTask(Template template) {
		return template.getContent().contains(ModerationDataUtil.MACHINE_TASK_INPUT_DATA_MACRO);
	}

	/**
	 * For the items "hitid", "city_input" and "score", the input list becomes ["city"] and the
	 * output list ["score"], and "hitid" is skipped.
	 */
	public static void addModerationFields(QuestionDTO questionDto, Iterable<HitSubmissionDataItemValue> dataItems) {
		List<String> inputFields = new ArrayList<String>();
		List<String> outputFields = new ArrayList<String>();
		for (HitSubmissionDataItemValue itemValue : dataItems) {
			String field = itemValue.getName();
			if (isDefaultColumn(field)) {
				// skip system columns
				continue;
			}

			if (isInputField(field)) {
				String fieldName = extractInputFieldName(field);
				inputFields.add(fieldName);
			} else {
				outputFields.add(field);
			}

			// The setters run inside the loop, so if dataItems is empty or holds only system
			// columns they are never called and the DTO keeps whatever field lists it already had.
			questionDto.setModerationOutputFields(outputFields);
			questionDto.setModerationInputFields(inputFields);
		}
	}

}
