package com.zallero.objective.model;

import com.zallero.requester.model.AwsHitQuestion;
import com.zallero.requester.model.AwsHitQuestionAnswerItem;
import com.zallero.requester.model.AwsHitQuestionItem;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.AwsHitQuestionStatus;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.dorsadex.model.workflow.ValueCheckOperator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/*
 * This object represents a question and provides a simple API
 * for rules (POJO) for getting the list of approved, rejected or all answers. 
 * */
public class CompositeRuleDataItemContext implements Serializable {

    private static final String DATA_ITEM_MULTI_VALUE_SEPARATOR = "|";

    private static final long serialVersionUID = -8689022751131373923L;

    private enum RequestType {
	APPROVED, REJECTED, ANY;
    }

    private static final AnswerItemComparator ANSWER_ITEM_COMPARATOR = new AnswerItemComparator();

    // --- Members ---
    private final AwsHitQuestion question;
    private final Run parentRun;
    /**
     * Returned as the live set, so callers add outcome ids to it directly.
     */
    private final Set<String> outcomeIds = new HashSet<>();

    public CompositeRuleDataItemContext(AwsHitQuestion question, Run parentRun) {
	this.parentRun = parentRun;
	this.question = question;
    }

    /**
     * @return names of the fields that are not to be checked
     */
    public List<String> getNotToCheckFieldNames() {
	return question.getNotToCheckFieldNames();
    }

    /**
     * @param fieldName
     * @return the first answer value of the given field, or null if there is none
     */
    public String getNotToCheckValue(String fieldName) {
	AwsHitQuestionItem item = question.getQuestionItem(fieldName);
	if (item != null && !item.getAnswerItems().isEmpty())
	    return item.getAnswerItem(0).getFormInputValue();

	return null;
    }

    public List<String> getNotToCheckValues(String fieldName) {
	return getNotToCheckValues(fieldName, false);
    }

    /**
     * Returns null when the field has no item. Returns an empty list when the item has no answers,
     * or no approved ones if approvedOnly is set.
     */
    public List<String> getNotToCheckValues(String fieldName, boolean approvedOnly) {
	List<String> values = null;
	AwsHitQuestionItem item = question.getQuestionItem(fieldName);
	if (item != null) {
	    values = new ArrayList<>();
	    // Sorts the item's own answer list in place, so later reads of that item see this order.
	    Collections.sort(item.getAnswerItems(), ANSWER_ITEM_COMPARATOR);
	    for (AwsHitQuestionAnswerItem answerItem : item.getAnswerItems()) {
		if (approvedOnly && !answerItem.getStatus()) {
		    continue;
		}
		values.add(answerItem.getFormInputValue());
	    }
	}
	return values;
    }

    /**
     * Map (fieldName, value) - from "NOT_TO_CHECK" question items
     * 
     * @return the first answer value of each such field
     */
    public Map<String, String> getNotToCheckValues() {
	Map<String, String> result = new LinkedHashMap<>();

	for (String field : question.getNotToCheckFieldNames()) {
	    AwsHitQuestionItem item = question.getQuestionItem(field);
	    // Every not-to-check field name must have a question item, or this throws
	    // NullPointerException.
	    if (!item.getAnswerItems().isEmpty()) {
		result.put(field, item.getAnswerItem(0).getFormInputValue());
	    }
	}
	return result;
    }

    /**
     * Checks the values of the field (preferring its "_toCheck" or "_skipCheck"
     * variant when present) with the given operator.
     * 
     * @param fieldName
     * @param operator the operator for checking - @see {@link ValueCheckOperator}
     * @param compareValue the value to check
     * 
     * @return the result of the operator check
     */
    public boolean checkValue(String fieldName, String operator, String compareValue) {
	// valueOf throws IllegalArgumentException for an operator name the enum lacks.
	ValueCheckOperator valueCheckOperator = ValueCheckOperator.valueOf(operator);
	List<String> fieldValues = new ArrayList<>();
	// Priority order: approved "_toCheck" values, or else the first unapproved "_toCheck" value.
	// Then the first "_skipCheck" value. Otherwise all values of the plain field, which is null if
	// that field has no item.
	if (null != question.getQuestionItem(fieldName + "_toCheck")) {
	    fieldValues = this.getNotToCheckValues(fieldName + "_toCheck", true);
	    if (CollectionUtils.isEmpty(fieldValues)) {
		List<String> unapproved = this.getNotToCheckValues(fieldName + "_toCheck", false);
		if (CollectionUtils.isNotEmpty(unapproved)) {
		    fieldValues.add(unapproved.get(0));
		}
	    }
	} else if (null != question.getQuestionItem(fieldName + "_skipCheck")) {
	    List<String> skipCheckValues = this.getNotToCheckValues(fieldName + "_skipCheck", false);
	    if (CollectionUtils.isNotEmpty(skipCheckValues)) {
		fieldValues.add(skipCheckValues.get(0));
	    }
	} else fieldValues = this.getNotToCheckValues(fieldName, false);

	return valueCheckOperator.check(fieldValues, compareValue);
    }

    /**
     * @return is the parent Run
     */
    public Run getParentRun() {
	return parentRun;
    }

    /**
     * @return the step index of the parent run's Campaign Map
     */
    public Integer getStepIdentity() {
	// Requires a parent run that has a campaign map.
	return parentRun.getCampaignMap().getStepIndex();
    }

    public List<AwsHitQuestionItem> getQuestionItems() {
	return question.getQuestionItems();
    }

    public AwsHitQuestion getQuestion() {
	return question;
    }

    /**
     * @return aws question ID
     */
    public String getIdentifier() {
	return question.getItemId().toString();
    }

    /**
     * Returns true if the anticipatedValue in any order (approved, rejected) was
     * found.
     * 
     * @param anticipatedValue is the looking string
     * @return true if the anticipatedValue was found.
     */
    public boolean hasValue(String anticipatedValue) {
	return hasValue(null, anticipatedValue);
    }

    /**
     * Returns true if the anticipatedValue in any order (approved, rejected) was
     * found in the list of answers for field formFieldInputName.
     * 
     * @param formFieldInputName is the field name that should be checked against
     *            anticipatedValue
     * @param anticipatedValue is the looking string
     * @return true if the value was found.
     */
    public boolean hasValue(String formFieldInputName, String anticipatedValue) {
	return questionHasAnswer(formFieldInputName, anticipatedValue, RequestType.ANY);
    }

    public boolean hasApprovedValue(String anticipatedValue) {
	return hasApprovedValue(null, anticipatedValue);
    }

    public boolean hasApprovedValue(String formFieldInputName, String anticipatedValue) {
	return questionHasAnswer(formFieldInputName, anticipatedValue, RequestType.APPROVED);
    }

    public boolean hasRejectedValue(String anticipatedValue) {
	return hasRejectedValue(null, anticipatedValue);
    }

    public boolean hasRejectedValue(String formFieldInputName, String anticipatedValue) {
	return questionHasAnswer(formFieldInputName, anticipatedValue, RequestType.REJECTED);
    }

    /**
     * Iterates over all answers (assignments) of this hit to get the values
     * of the given field matching the given type and returns true if the
     * anticipatedValue is available among them.
     * 
     * @param formFieldInputName
     * @param anticipatedValue
     * @param type
     * @return true if the anticipatedValue was found among the matching values of
     *         the given field.
     */
    private boolean questionHasAnswer(String formFieldInputName, String anticipatedValue, RequestType type) {
	Set<String> answers = getAnswers(formFieldInputName, type);

	// Exact, case-sensitive match.
	return answers.contains(anticipatedValue);
    }

    /**
     * @param formFieldInputName
     * @return all APPROVED answers for the given field name.
     */
    public Set<String> getApprovedAnswers(String formFieldInputName) {
	return getAnswers(formFieldInputName, RequestType.APPROVED);
    }

    /**
     * @param formFieldInputName
     * @return all APPROVED answers for the given field name with the "_toCheck" suffix.
     */
    public Set<String> getApprovedToCheckAnswers(String formFieldInputName) {
	return getApprovedAnswers(formFieldInputName + "_toCheck");
    }

    /**
     * @param formFieldInputName
     * @return all REJECTED answers for the given field name.
     */
    public Set<String> getRejectedAnswers(String formFieldInputName) {
	return getAnswers(formFieldInputName, RequestType.REJECTED);
    }

    /**
     * @return all APPROVED answers
     */
    public Set<String> getApprovedAnswers() {
	return getAnswers(null, RequestType.APPROVED);
    }

    /**
     * @return all REJECTED answers
     */
    public Set<String> getRejectedAnswers() {
	return getAnswers(null, RequestType.REJECTED);
    }

    /**
     * @return all REJECTED || APPROVED answers of the items to be checked
     */
    public Set<String> getAllToCheckAnswers() {
	// A value approved in one answer and rejected in another appears only once.
	Set<String> result = new HashSet<>();
	result.addAll(getAnswers(null, RequestType.APPROVED));
	result.addAll(getAnswers(null, RequestType.REJECTED));
	return result;
    }

    /**
     * @return all the question's answers
     */
    public Set<String> getAllAnswers() {
	return getAnswers(null, RequestType.ANY);
    }

    /**
     * Gets all the values of formFieldInputName
     * via data ({@link RequestType})
     * 
     * @param formFieldInputName
     * @param type
     * @return all the values for the given field that correspond to
     *         the given {@link RequestType}
     */
    private Set<String> getAnswers(String formFieldInputName, RequestType type) {
	Set<String> result = new HashSet<>();
	for (AwsHitQuestionItem item : question.getQuestionItems()) {
	    // Matches by suffix, so "name" also selects "first_name". A null name selects every item.
	    if (formFieldInputName != null && !item.getFormInputName().endsWith(formFieldInputName)) {
		continue;
	    }

	    for (AwsHitQuestionAnswerItem answerItem : item.getAnswerItems()) {
		switch (type) {
		    case APPROVED: {
			// APPROVED and REJECTED look only at items marked to be checked; ANY takes every item.
			if (answerItem.getStatus() && item.isToCheckAnswer()) {
			    result.add(answerItem.getFormInputValue());
			}
			break;
		    }
		    case REJECTED: {
			if (!answerItem.getStatus() && item.isToCheckAnswer()) {
			    result.add(answerItem.getFormInputValue());
			}
			break;
		    }
		    case ANY: {
			result.add(answerItem.getFormInputValue());
			break;
		    }
		}

	    }
	}
	return result;
    }

    public boolean approved() {
	return question.getStatus() == AwsHitQuestionStatus.APPROVED;
    }

    public boolean rejected() {
	// Any question status other than APPROVED counts as rejected.
	return !approved();
    }

    public boolean isBlank(String fieldName) {
	return isBlank(fieldName, 1);
    }

    /**
     * Type 1 selects approved answers, type 2 rejected ones; any other type selects all answers. Returns true
     * when no non-blank value exists, including when there are no answers at all.
     */
    public boolean isBlank(String formFieldInputName, int type) {
	RequestType requestType = RequestType.ANY;
	switch (type) {
	    case 1:
		requestType = RequestType.APPROVED;
		break;
	    case 2:
		requestType = RequestType.REJECTED;
		break;
	}

	Set<String> answers = getAnswers(formFieldInputName, requestType);
	for (String value : answers) {
	    if (StringUtils.isNotBlank(value)) {
		return false;
	    }
	}
	return true;
    }

    public Map<String, String> getAllValues() {
	return getAllValues(0);
    }

    /**
     * Keys are lowercased field names. An itemNo past the end of an item's answers falls back to
     * that item's first answer.
     */
    public Map<String, String> getAllValues(int itemNo) {
	Map<String, String> result = new LinkedHashMap<>();

	Map<String, AwsHitQuestionItem> allQuestionItems = getAllQuestionItems(question);
	for (Map.Entry<String, AwsHitQuestionItem> entry : allQuestionItems.entrySet()) {
	    String field = entry.getKey();
	    AwsHitQuestionItem item = entry.getValue();
	    Collection<AwsHitQuestionAnswerItem> items = item.getAnswerItems();

	    if (!items.isEmpty()) {
		// fall back to the first answer if itemNo is out of range
		int no = itemNo >= items.size() ? 0 : itemNo;
		result.put(field, item.getAnswerItem(no).getFormInputValue());
	    }
	}
	return result;
    }

    public Map<String, String> getAllItemValues() {
	Map<String, String> result = new LinkedHashMap<>();

	Map<String, AwsHitQuestionItem> allQuestionItems = getAllQuestionItems(question);
	for (Map.Entry<String, AwsHitQuestionItem> questionItemEntry : allQuestionItems.entrySet()) {
	    String field = questionItemEntry.getKey();
	    AwsHitQuestionItem item = questionItemEntry.getValue();
	    List<AwsHitQuestionAnswerItem> items = item.getAnswerItems();

	    // joins approved answers, or takes the first sorted answer if none is approved
	    StringBuilder value = new StringBuilder();
	    if (!items.isEmpty()) {
		boolean hasApprovedAnswers = item.hasApprovedAnswers();
		if (hasApprovedAnswers) {
		    for (AwsHitQuestionAnswerItem answerItem : items) {
			String formInputValue = answerItem.getFormInputValue();
			if (answerItem.getStatus()) {
			    // Approved values are joined with "|", e.g. "a|b".
			    if (value.length() > 0) {
				value.append(DATA_ITEM_MULTI_VALUE_SEPARATOR);
			    }
			    value.append(formInputValue);
			}
		    }
		} else {
		    // Sorts the item's list in place before taking the first answer.
		    Collections.sort(items, ANSWER_ITEM_COMPARATOR);
		    value.append(items.get(0).getFormInputValue());
		}
	    }
	    result.put(field, value.toString());
	}
	return result;
    }

    public Set<String> getCheckableAnswersByCode(String answerCode) {
	Set<String> res = new HashSet<String>();
	List<AwsHitQuestionItem> items = question.getQuestionItems();

	for (AwsHitQuestionItem item : items) {
	    String inputName = item.getFormInputName();

	    // answerCode must not be null.
	    if (item.isToCheckAnswer() && answerCode.equals(AnswerUtils.extractAnswerCode(inputName))) {
		List<AwsHitQuestionAnswerItem> answerItems = item.getAnswerItems();

		for (AwsHitQuestionAnswerItem answerItem : answerItems) {
		    res.add(answerItem.getFormInputValue());
		}
	    }
	}

	return res;
    }

    public Set<String> getOutcomeIds() {
	return outcomeIds;
    }

    // --------------------- Utilities section -------------------------
    private AwsHitQuestionItem getQuestionItem(AwsHitQuestion question, String formInputName) {
	List<AwsHitQuestionItem> questionItems = question.getQuestionItems();
	for (AwsHitQuestionItem item : questionItems) {
	    if (item.getFieldName().equalsIgnoreCase(formInputName)) {
		return item;
	    }
	}
	return null;
    }

    private Map<String, AwsHitQuestionItem> getAllQuestionItems(AwsHitQuestion question) {
	Map<String, AwsHitQuestionItem> result = new LinkedHashMap<>();
	List<AwsHitQuestionItem> questionItems = question.getQuestionItems();
	for (AwsHitQuestionItem item : questionItems) {
	    // Field names that differ only by case collapse to one key. The later item wins but keeps
	    // the first insertion position.
	    result.put(item.getFieldName().toLowerCase(), item);
	}
	return result;
    }

    @Override
    public String toString() {
	StringBuilder result = new StringBuilder(40);
	result.append("ItemID: ").append(question.getItemId())
		.append(": ").append(question.getStatus());

	result.append("\n\tAnswers:");
	for (AwsHitQuestionItem item : question.getQuestionItems()) {
	    result.append(item.toString()).append(';');
	}
	return result.toString();
    }

}
