/*
 * Merges the six address part entries of one answer into one pipe-joined value, and their six
 * confidence entries into one pipe-joined confidence string, writing both back into the question's
 * data map. The base code for the part keys is the answer code minus a trailing "_tocheck". A
 * missing part or confidence becomes a single space, so each slot keeps its position.
 */
package com.zallero.appliance.service.task.impl;

import com.zallero.appliance.model.QuestionDTO;
import com.zallero.appliance.service.task.IAnswerDataProcessor;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AnswerTypeEnum;
import com.google.common.base.Joiner;

import java.util.Arrays;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AddressAnswerDataProcessor implements IAnswerDataProcessor {

	/**
	 * Only its length matters: getOriginalCode drops that many trailing characters without
	 * comparing them.
	 */
	private static final String TOCHECK_POSTFIX = "_tocheck";
	private static final String CONFIDENCE_FORMAT = "%s_confidence";

	/**
	 * The base code fills %s, so base "addr" reads "addr_line1_tocheck".
	 */
	private static final String LINE1_FIELD_FORMAT = "%s_line1_tocheck";
	private static final String COUNTRY_FIELD_FORMAT = "%s_country_tocheck";
	private static final String CITY_FIELD_FORMAT = "%s_city_tocheck";
	private static final String STATE_FIELD_FORMAT = "%s_state_tocheck";
	private static final String ZIP_FIELD_FORMAT = "%s_zip_tocheck";
	private static final String LINE2_FIELD_FORMAT = "%s_line2_tocheck";

	private static final String LINE1_CONFIDENCE_FORMAT = "%s_line1_tocheck_confidence";
	private static final String COUNTRY_CONFIDENCE_FORMAT = "%s_country_tocheck_confidence";
	private static final String CITY_CONFIDENCE_FORMAT = "%s_city_tocheck_confidence";
	private static final String STATE_CONFIDENCE_FORMAT = "%s_state_tocheck_confidence";
	private static final String ZIP_CONFIDENCE_FORMAT = "%s_zip_tocheck_confidence";
	private static final String LINE2_CONFIDENCE_FORMAT = "%s_line2_tocheck_confidence";

	private static final char SEPARATOR = '|';
	/**
	 * Stands in for any part or confidence absent from the map.
	 */
	public static final String NULL_TEXT = " ";

	@Override
	public String getCode() {
		return AnswerTypeEnum.ADDRESS.name();
	}

	@Override
	public void processData(QuestionDTO result, Answer answer) {
		String answerCode = answer.getAnswerCode();
		String code = getOriginalCode(answerCode);

		Map<String, String> data = result.getData();

		String values = getValues(code, data);
		// The full answer code is not one of the part keys, so this write cannot change what
		// getConfidences reads next.
		data.put(answerCode, values);

		String confidences = getConfidences(code, data);
		data.put(String.format(CONFIDENCE_FORMAT, answerCode), confidences);

	}

	/**
	 * Example: "addr_tocheck" has 12 characters, and removing 8 leaves "addr"; a code shorter than
	 * 8 characters makes substring throw.
	 */
	private String getOriginalCode(String answerCode) {
		return answerCode.substring(0, answerCode.length() - TOCHECK_POSTFIX.length());
	}

	/**
	 * Slot order is line1, country, city, state, zip, line2; with only city "Oslo" present the
	 * result is " | |Oslo| | | ".
	 */
	private String getValues(String code, Map<String, String> data) {
		String line1 = data.get(String.format(LINE1_FIELD_FORMAT, code));
		String county = data.get(String.format(COUNTRY_FIELD_FORMAT, code));
		String city = data.get(String.format(CITY_FIELD_FORMAT, code));
		String state = data.get(String.format(STATE_FIELD_FORMAT, code));
		String zip = data.get(String.format(ZIP_FIELD_FORMAT, code));
		String line2 = data.get(String.format(LINE2_FIELD_FORMAT, code));
		return Joiner.on(SEPARATOR).useForNull(NULL_TEXT)
				.join(Arrays.asList(line1, county, city, state, zip, line2));
	}

	/**
	 * Uses the getValues slot order, so the n-th confidence belongs to the n-th part.
	 */
	private String getConfidences(String code, Map<String, String> data) {
		String line1Confidence = data.get(String.format(LINE1_CONFIDENCE_FORMAT, code));
		String countyConfidence = data.get(String.format(COUNTRY_CONFIDENCE_FORMAT, code));
		String cityConfidence = data.get(String.format(CITY_CONFIDENCE_FORMAT, code));
		String stateConfidence = data.get(String.format(STATE_CONFIDENCE_FORMAT, code));
		String zipConfidence = data.get(String.format(ZIP_CONFIDENCE_FORMAT, code));
		String line2Confidence = data.get(String.format(LINE2_CONFIDENCE_FORMAT, code));
		return Joiner
				.on(SEPARATOR)
				.useForNull(NULL_TEXT)
				.join(Arrays.asList(line1Confidence, countyConfidence, cityConfidence, stateConfidence,
						zipConfidence, line2Confidence));
	}

}
