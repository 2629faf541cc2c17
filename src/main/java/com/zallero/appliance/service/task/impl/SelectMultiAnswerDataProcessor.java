/*
 * Gathers the entries of one multi-select answer stored under indexed keys such as "colors[0]" and
 * "colors[1]", and joins their values into a single entry under the answer code. It also copies
 * the first index's confidence to a plain confidence key. Subclasses change only the type code and
 * the separator.
 */
package com.zallero.appliance.service.task.impl;

import com.zallero.appliance.model.QuestionDTO;
import com.zallero.appliance.service.task.IAnswerDataProcessor;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AnswerTypeEnum;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class SelectMultiAnswerDataProcessor implements IAnswerDataProcessor {

	private static final char SEPARATOR = '|';

	@Override
	public String getCode() {
		return AnswerTypeEnum.SELECT_MULTI.name();
	}

	@Override
	public void processData(QuestionDTO result, Answer answer) {
		String answerCode = answer.getAnswerCode();
		Pattern pattern = Pattern.compile(answerCode + "\\[[\\d]+\\]");
		List<String> values = new ArrayList<String>();
		Map<String, String> data = result.getData();
		// Values are joined in the data map's iteration order, not sorted by index.
		for (Map.Entry<String, String> entry : data.entrySet()) {
			String dataKey = entry.getKey();
			String value = entry.getValue();
			if (pattern.matcher(dataKey).matches()) {
				values.add(value);
			}
		}

		String finalValue = Joiner.on(getSeparator()).join(values);
		// A blank join (no matches, or only empty values) leaves any existing entry under the
		// answer code untouched.
		if (StringUtils.isNotBlank(finalValue)) {
			data.put(answerCode, finalValue);
		}

		// Only index 0's confidence is carried over; confidences of later indexes are ignored.
		String finalConfidence = data.get(answerCode + "[0]_confidence");
		if (StringUtils.isNotBlank(finalConfidence)) {
			data.put(answerCode + "_confidence", finalConfidence);
		}
	}

	protected char getSeparator() {
		return SEPARATOR;
	}

}
