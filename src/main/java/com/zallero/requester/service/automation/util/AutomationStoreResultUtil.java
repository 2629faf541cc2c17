/*
 * Flattens a submitted HIT question into answer-code/value pairs for a data store. The
 * four-argument getCodeValueMap builds the map through the two-argument overload and renames the
 * information-extraction tagged entry to tagged_text. It then feeds the non-reserved keys into the
 * caller's column list and their values into the caller's value list.
 */
package com.zallero.requester.service.automation.util;

import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AnswerTypeEnum;
import com.zallero.requester.model.AwsHitQuestion;
import com.zallero.requester.model.AwsHitQuestionAnswerItem;
import com.zallero.requester.model.AwsHitQuestionItem;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.automation.AutomationConstants;
import com.zallero.requester.util.AnswerUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutomationStoreResultUtil {
	private static final Logger logger = LoggerFactory.getLogger(AutomationStoreResultUtil.class);

	private AutomationStoreResultUtil(){}

	public static Map<String, String> getCodeValueMap(Run run, final AwsHitQuestion awsHitQuestion,
													  final boolean includeOriginalData,
													  final List<String> columns, final List<String> valueList){
		Map<String, String> codeValueMap = getCodeValueMap(awsHitQuestion, includeOriginalData);
		Answer ieAnswer = AnswerUtils.getAnswerByAnswerType(run.getQuestion().getAnswers(),
				AnswerTypeEnum.INFO_EXTRACTION);
		if(ieAnswer != null) {
			// Matching keys are collected into a list first, because changing the map while
			// streaming its entry set would fail. If several keys match, the one handled last
			// overwrites tagged_text, and HashMap order decides which one that is.
			List<Map.Entry<String, String>> listOfTaggedAnswers =
					codeValueMap
							.entrySet()
							.stream()
							.filter(e -> e.getKey().endsWith(ieAnswer.getAnswerCode() + "_tagged"))
							.collect(Collectors.toList());
			for (Map.Entry<String, String> e : listOfTaggedAnswers) {
				String value = codeValueMap.get(e.getKey());
				codeValueMap.put("tagged_text", value);
				codeValueMap.remove(e.getKey());
			}
		}
		// A value is appended only when its key was accepted as a column, so columns and valueList
		// grow in step and position i of one pairs with position i of the other.
		codeValueMap.entrySet().stream().filter(codeValueEntry -> addColumnIfNotReserved(columns, codeValueEntry.getKey())).forEach(codeValueEntry -> valueList.add(codeValueEntry.getValue()));
		return codeValueMap;
	}

	/**
	 * Reserved data store column names are logged and refused. Any other code is appended to the
	 * list, including duplicates.
	 */
	public static boolean addColumnIfNotReserved(final List<String> subAnswerCodes, final String answerCode) {
		if (AutomationConstants.DS_RESERVED_COLUMNS.contains(answerCode)) {
			logger.warn("Skip answer code = " + answerCode + ". This is reserved data store column");
			return false;
		}
		return subAnswerCodes.add(answerCode);
	}

	public static Map<String, String> getCodeValueMap(final AwsHitQuestion awsHitQuestion, final boolean includeOriginalData) {
		final Map<String, String> answers = new HashMap<>();
		final List<AwsHitQuestionItem> questionItems = awsHitQuestion.getQuestionItems();
		for(final AwsHitQuestionItem awsHitQuestionItem: questionItems){
			final String formInputName = awsHitQuestionItem.getFormInputName();
			final String answerSuffix = AnswerUtils.getAnswerSuffix(formInputName);
			// Without original data, only form inputs whose suffix is _toCheck or _skipCheck are
			// kept.
			if(!includeOriginalData) {
				if (!"_toCheck".equals(answerSuffix)
						&& !"_skipCheck".equals(answerSuffix)) {
					continue;
				}
			}
			final String answerCode = AnswerUtils.extractAnswerCode(formInputName);
			final List<AwsHitQuestionAnswerItem> answerItems = awsHitQuestionItem.getAnswerItems();
			String value = null;
			// The value comes from the first answer item whose status is true, otherwise from the
			// last item, and stays null when there are no items. A later question item with the
			// same answer code replaces an earlier one.
			for(AwsHitQuestionAnswerItem awsHitQuestionAnswerItem: answerItems){
				value = awsHitQuestionAnswerItem.getFormInputValue();
				if(awsHitQuestionAnswerItem.getStatus()){
					break;
				}
			}
			answers.put(answerCode, value);
		}
		return answers;
	}
}
