package com.zallero.crowdcontrol.mturk.utils;

import com.zallero.objective.util.AnswersUtil;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.util.AnswerUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers that turn marketplace submissions into assignment answers and records into task URLs.
 */
public final class MturkClientUtils {

	/** Parameter of the task form URL that names the record. */
	public static final String SUBMISSION_UUID_PARAM = "submissionUUID";

	private MturkClientUtils() {
	}

	/**
	 * Makes the answer for one submitted form field of the assignment. A gold field (its value known in advance)
	 * goes into knownValuesMap under the name of the field it checks; any other field goes into answerMap under
	 * its own name.
	 */
	public static AwsHitAssignmentAnswer createAnswerAndCheck(AwsHitAssignment assignment, String name, String value,
			Map<String, AwsHitAssignmentAnswer> answerMap, Map<String, AwsHitAssignmentAnswer> knownValuesMap) {
		AwsHitAssignmentAnswer answer = new AwsHitAssignmentAnswer();
		answer.setAwsHitAssignment(assignment);
		answer.setFormInputName(name);
		answer.setFormInputValue(value);
		answer.setStatus(AwsHitAssignmentProcessingStatus.SUBMITTED);
		answer.setToCheckAnswer(AnswersUtil.isAnswerKey(name));
		String checkedName = AnswerUtils.extractNonGoldAnswerCode(name);
		// A name that extraction changes belongs to a gold field. It is filed under the extracted
		// name of the field it checks.
		if (name != null && !name.equals(checkedName)) {
			answer.setInAdvanceKnownValue(true);
			// If two fields share a key, the later one replaces the earlier in either map.
			knownValuesMap.put(checkedName, answer);
		} else {
			answerMap.put(name, answer);
		}
		return answer;
	}

	/**
	 * Each answer that has a value known in advance is correct when it equals that value (ignoring case and
	 * surrounding blanks); the known value is kept on the answer.
	 */
	public static void markCorrectAnswers(Map<String, AwsHitAssignmentAnswer> answerMap,
			Map<String, AwsHitAssignmentAnswer> knownValuesMap) {
		for (Map.Entry<String, AwsHitAssignmentAnswer> entry : knownValuesMap.entrySet()) {
			// Skips gold values that have no submitted field of the same name.
			AwsHitAssignmentAnswer answer = answerMap.get(entry.getKey());
			if (answer != null) {
				String knownValue = entry.getValue().getFormInputValue();
				answer.setCorrectInputValue(knownValue);
				// Comparison ignores case and surrounding blanks, so " Yes " matches "yes". A null
				// value counts as empty, so null matches "".
				answer.setCorrect(StringUtils.equalsIgnoreCase(StringUtils.trimToEmpty(knownValue),
						StringUtils.trimToEmpty(answer.getFormInputValue())));
			}
		}
	}

	/**
	 * Answers checked against a value known in advance are gold answers; all others are not.
	 */
	public static void markAnswersAsGold(Map<String, AwsHitAssignmentAnswer> answerMap,
			Map<String, AwsHitAssignmentAnswer> knownValuesMap) {
		for (Map.Entry<String, AwsHitAssignmentAnswer> entry : answerMap.entrySet()) {
			// Gold fields themselves sit only in knownValuesMap, so this flag is set only on
			// submitted answers.
			entry.getValue().setGold(knownValuesMap.containsKey(entry.getKey()));
		}
	}

	/**
	 * The task form URL for a record: the form URL with the record's uuid added as submissionUUID. A blank form URL
	 * gives an empty string.
	 */
	public static String createExternalURL(String externalFormUrl, AwsHit hit) {
		if (StringUtils.isBlank(externalFormUrl)) {
			return "";
		}
		String url = externalFormUrl.trim();
		// The separator depends on an existing query: "form?a=1" becomes
		// "form?a=1&submissionUUID=…" and "form" becomes "form?submissionUUID=…".
		String separator = url.indexOf('?') >= 0 ? "&" : "?";
		try {
			// Encoding escapes reserved characters in the uuid. A null uuid makes URLEncoder throw
			// NullPointerException.
			return url + separator + SUBMISSION_UUID_PARAM + "=" + URLEncoder.encode(hit.getUuid(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this is not reached in practice.
			throw new IllegalStateException(e);
		}
	}
}
