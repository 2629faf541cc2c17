/*
 * Persists one submitted form value of an assignment, with flags that say how it is judged.
 * initFormInputNameFields derives the answer code, data item id, identifier and the gold,
 * known-value and to-check flags from formInputName through AnswerUtils, so formInputName must be
 * set before it runs. Conditional operators are stored as Gson JSON in conditionalValueData. This
 * entity holds the foreign key of its link to the assignment.
 */
package com.zallero.requester.model;

import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.util.AnswerUtils;
import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One answer value of an assignment.
 */
@Entity
public class AwsHitAssignmentAnswer implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String suffix;

	@Lob
	private String conditionalValueData;

	private String identifier;

	private String formInputName;

	private String formInputValue;

	private boolean toCheckAnswer;

	private boolean inAdvanceKnownValue;

	private String correctInputValue;

	/**
	 * Nullable, meaning not yet set; initFormInputNameFields always leaves a non-null value.
	 */
	private Boolean gold;

	/**
	 * Nullable check result; isCorrect treats null as false.
	 */
	private Boolean correct;

	private String answerCode;

	private boolean conditionalTrue;

	private Long dataItemId;

	/**
	 * Owning side of the assignment link; it holds the foreign key that the assignment's answer
	 * list is read from.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private AwsHitAssignment awsHitAssignment;

	@Enumerated(EnumType.STRING)
	private AwsHitAssignmentProcessingStatus status;

	/**
	 * Set together with the JSON by setConditionalData; setConditionalValueData and setConditional
	 * each change only their own field.
	 */
	private boolean conditional;

	/**
	 * The operators a conditional answer value is written with.
	 */
	public static class ConditionalData {

		private String conjunctionOperator;

		private String disjunctionOperator;

		/**
		 * The no-argument constructor lets Gson build the object when reading
		 * conditionalValueData.
		 */
		public ConditionalData() {
		}

		public ConditionalData(String conjunctionOperator, String disjunctionOperator) {
			this.conjunctionOperator = conjunctionOperator;
			this.disjunctionOperator = disjunctionOperator;
		}

		public String getConjunctionOperator() {
			return conjunctionOperator;
		}

		public String getDisjunctionOperator() {
			return disjunctionOperator;
		}
	}

	/**
	 * Parses a fresh object from the JSON on each call, so changes to it are not stored until it
	 * is passed to setConditionalData; null JSON gives null.
	 */
	public ConditionalData getConditionalData() {
		return conditionalValueData == null ? null : GsonUtils.GSON.fromJson(conditionalValueData, ConditionalData.class);
	}

	/**
	 * Writes the JSON and the conditional flag together, so passing null clears both.
	 */
	public void setConditionalData(ConditionalData conditionalData) {
		this.conditionalValueData = conditionalData == null ? null : GsonUtils.GSON.toJson(conditionalData);
		this.conditional = conditionalData != null;
	}

	/**
	 * Fills the answer code, data item, gold and check flags from the form input name.
	 */
	public void initFormInputNameFields(Question question) {
		// answerCode is set first because the known check below looks it up in the question.
		this.answerCode = AnswerUtils.extractAnswerCode(formInputName, question);
		this.dataItemId = AnswerUtils.extractDataItemId(formInputName);
		this.identifier = AnswerUtils.extractNonGoldAnswerCode(formInputName);
		// Gold when either the full name or its answer code with suffix is a gold key; the boolean
		// result is boxed, so gold is never null after this.
		this.gold = AnswerUtils.isGoldKey(formInputName) || AnswerUtils.isGoldKey(AnswerUtils.extractAnswerCodeWithSuffix(formInputName));
		boolean skipCheck = AnswerUtils.SKIP_CHECK_SUFFIX.equalsIgnoreCase(AnswerUtils.getAnswerSuffix(formInputName));
		// A null question means no known answer, so the answer is not checked.
		boolean known = question != null && AnswerUtils.getAnswer(answerCode, question) != null;
		this.inAdvanceKnownValue = Boolean.TRUE.equals(gold);
		// Gold answers are known in advance and never checked. A non-gold answer is checked only
		// when the question has an answer for its code and the suffix is not the skip-check one:
		// gold false, known true and no skip suffix give toCheckAnswer true and
		// inAdvanceKnownValue false.
		this.toCheckAnswer = known && !skipCheck && !Boolean.TRUE.equals(gold);
	}

	public Boolean getCorrect() {
		return correct;
	}

	/**
	 * Null-safe reading of correct: only Boolean.TRUE gives true.
	 */
	public boolean isCorrect() {
		return Boolean.TRUE.equals(correct);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getConditionalValueData() {
		return conditionalValueData;
	}

	/**
	 * Sets the raw JSON without changing conditional, unlike setConditionalData.
	 */
	public void setConditionalValueData(String conditionalValueData) {
		this.conditionalValueData = conditionalValueData;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getFormInputName() {
		return formInputName;
	}

	public void setFormInputName(String formInputName) {
		this.formInputName = formInputName;
	}

	public String getFormInputValue() {
		return formInputValue;
	}

	public void setFormInputValue(String formInputValue) {
		this.formInputValue = formInputValue;
	}

	public boolean isToCheckAnswer() {
		return toCheckAnswer;
	}

	public void setToCheckAnswer(boolean toCheckAnswer) {
		this.toCheckAnswer = toCheckAnswer;
	}

	public boolean isInAdvanceKnownValue() {
		return inAdvanceKnownValue;
	}

	public void setInAdvanceKnownValue(boolean inAdvanceKnownValue) {
		this.inAdvanceKnownValue = inAdvanceKnownValue;
	}

	public String getCorrectInputValue() {
		return correctInputValue;
	}

	public void setCorrectInputValue(String correctInputValue) {
		this.correctInputValue = correctInputValue;
	}

	public Boolean getGold() {
		return gold;
	}

	public void setGold(Boolean gold) {
		this.gold = gold;
	}

	public void setCorrect(Boolean correct) {
		this.correct = correct;
	}

	public String getAnswerCode() {
		return answerCode;
	}

	public void setAnswerCode(String answerCode) {
		this.answerCode = answerCode;
	}

	public boolean isConditionalTrue() {
		return conditionalTrue;
	}

	public void setConditionalTrue(boolean conditionalTrue) {
		this.conditionalTrue = conditionalTrue;
	}

	public Long getDataItemId() {
		return dataItemId;
	}

	public void setDataItemId(Long dataItemId) {
		this.dataItemId = dataItemId;
	}

	/**
	 * XmlTransient keeps the assignment out of the answer's XML binding.
	 */
	@XmlTransient
	public AwsHitAssignment getAwsHitAssignment() {
		return awsHitAssignment;
	}

	public void setAwsHitAssignment(AwsHitAssignment awsHitAssignment) {
		this.awsHitAssignment = awsHitAssignment;
	}

	public AwsHitAssignmentProcessingStatus getStatus() {
		return status;
	}

	public void setStatus(AwsHitAssignmentProcessingStatus status) {
		this.status = status;
	}

	public boolean isConditional() {
		return conditional;
	}

	public void setConditional(boolean conditional) {
		this.conditional = conditional;
	}
}
