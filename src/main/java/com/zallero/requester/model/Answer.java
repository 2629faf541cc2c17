/*
 * JPA entity for one field of a question form, with its code, type, display and validation flags,
 * and links to a parent answer, child answers, its question and an AnswerType row. Fields form a
 * tree through parentAnswer, whose inverse is childAnswers; getRootAnswer climbs that tree and
 * isSubanswerInGroupping checks whether the direct parent is a GROUP. The type comes from the
 * linked AnswerType when there is one and from the stored code otherwise. clone builds an unsaved
 * copy that shares its related objects with the original, and ANSWER_CODE_COMPARATOR orders
 * answers by code with nulls first.
 */
package com.zallero.requester.model;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.xml.bind.annotation.XmlTransient;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An answer field of a question form.
 */
@Entity
public class Answer implements XmlExportImportObject, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String answerCode;

	/**
	 * Stored type code. getType reads it only when answerTypeObject is null, and getAnswerTypeCode
	 * reads it when that object or its code is null.
	 */
	private String answerTypeCode;

	/**
	 * Parent in the field tree; null for a top-level field. It is lazy, so the parent is fetched
	 * when first read.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private Answer parentAnswer;

	private int sequenceNumber;

	private boolean required;

	private boolean allowNA;

	private boolean multiValue;

	private boolean constantable;

	private String defaultValue;

	/**
	 * Mapped as a large object, so the options text is not limited to an ordinary string column.
	 */
	@Lob
	private String options;

	private Long dataStoreId;

	/**
	 * Inverse side of parentAnswer: the database link is written from each child's parentAnswer,
	 * so adding to this list alone does not link a child when saved.
	 */
	@OneToMany(mappedBy = "parentAnswer")
	private List<Answer> childAnswers = new ArrayList<>();

	@Column(columnDefinition = "LONGTEXT")
	private String answerHtml;

	private String answer;

	private boolean shuffle;

	private boolean doNotUseInAdjudication;

	private String htmlClasses;

	private String category;

	@Column(columnDefinition = "LONGTEXT")
	private String originalDocumentSource;

	@ManyToOne(fetch = FetchType.LAZY)
	private AnswerType answerTypeObject;

	private String hotKey;

	@Column(columnDefinition = "LONGTEXT")
	private String ieUrlSource;

	private boolean useEmptyCell;

	private boolean useBlocks;

	private boolean appendDataStoreOptions;

	/**
	 * The column name is quoted because range is a reserved word in some SQL dialects.
	 */
	@Column(name = "`range`")
	private boolean range;

	private boolean manualField;

	private boolean autocompleteField;

	private boolean letCustomValues;

	private boolean findMajorityForAllAtomicValues;

	@Temporal(TemporalType.TIMESTAMP)
	private Date lastModified;

	private boolean doNotNormalizeTaggedText;

	private boolean percentRequired;

	@ManyToOne(fetch = FetchType.LAZY)
	private Question question;

	/**
	 * Null codes sort before any non-null code, and two nulls compare equal. Other codes use
	 * String.compareTo, which is case-sensitive and goes character by character, so "a10" sorts
	 * before "a2" and "B" before "a".
	 */
	public static final Comparator<Answer> ANSWER_CODE_COMPARATOR = new Comparator<Answer>() {
		@Override
		public int compare(Answer a1, Answer a2) {
			String c1 = a1.getAnswerCode();
			String c2 = a2.getAnswerCode();
			if (c1 == null) {
				return c2 == null ? 0 : -1;
			}
			return c2 == null ? 1 : c1.compareTo(c2);
		}
	};

	/**
	 * The top answer of this answer's group, or this answer when it has no parent.
	 */
	public Answer getRootAnswer() {
		// Follows parentAnswer links until one is null; the chain must end, since a cycle of
		// parents would keep the loop running. Each step may load a lazy parent.
		Answer root = this;
		while (root.getParentAnswer() != null) {
			root = root.getParentAnswer();
		}
		return root;
	}

	/**
	 * A linked AnswerType wins even when its own type is null, and then the result is null.
	 * Without one, the stored code is matched ignoring case and surrounding spaces, so " grid "
	 * gives GRID and an unknown code gives null.
	 */
	public AnswerTypeEnum getType() {
		return answerTypeObject != null ? answerTypeObject.getType() : AnswerTypeEnum.getValue(answerTypeCode);
	}

	/**
	 * Unlike getType, this falls back to the stored code both when there is no linked AnswerType
	 * and when that type's code is null.
	 */
	public String getAnswerTypeCode() {
		return answerTypeObject != null && answerTypeObject.getCode() != null ? answerTypeObject.getCode() : answerTypeCode;
	}

	public void setAnswerTypeCode(String answerTypeCode) {
		this.answerTypeCode = answerTypeCode;
	}

	/**
	 * Checks only the direct parent, so a field two levels below a GROUP does not count unless its
	 * own parent is also a GROUP.
	 */
	public boolean isSubanswerInGroupping() {
		return parentAnswer != null && parentAnswer.getType() == AnswerTypeEnum.GROUP;
	}

	public Answer() {
	}

	/**
	 * Leaves answerTypeCode null, so the type and type code come from answerTypeObject alone.
	 */
	public Answer(String answer, String answerCode, int sequenceNumber, AnswerType answerTypeObject) {
		this.answer = answer;
		this.answerCode = answerCode;
		this.sequenceNumber = sequenceNumber;
		this.answerTypeObject = answerTypeObject;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getAnswerCode() {
		return answerCode;
	}

	public void setAnswerCode(String answerCode) {
		this.answerCode = answerCode;
	}

	public Answer getParentAnswer() {
		return parentAnswer;
	}

	public void setParentAnswer(Answer parentAnswer) {
		this.parentAnswer = parentAnswer;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public boolean isRequired() {
		return required;
	}

	/**
	 * Same value as isRequired under a get-style name.
	 */
	public boolean getRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isAllowNA() {
		return allowNA;
	}

	public boolean getAllowNA() {
		return allowNA;
	}

	public void setAllowNA(boolean allowNA) {
		this.allowNA = allowNA;
	}

	public boolean isMultiValue() {
		return multiValue;
	}

	public void setMultiValue(boolean multiValue) {
		this.multiValue = multiValue;
	}

	public boolean isConstantable() {
		return constantable;
	}

	public void setConstantable(boolean constantable) {
		this.constantable = constantable;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getOptions() {
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public Long getDataStoreId() {
		return dataStoreId;
	}

	public void setDataStoreId(Long dataStoreId) {
		this.dataStoreId = dataStoreId;
	}

	/**
	 * Returns the live list, so changes made through it change this entity.
	 */
	public List<Answer> getChildAnswers() {
		return childAnswers;
	}

	public void setChildAnswers(List<Answer> childAnswers) {
		this.childAnswers = childAnswers;
	}

	public String getAnswerHtml() {
		return answerHtml;
	}

	public void setAnswerHtml(String answerHtml) {
		this.answerHtml = answerHtml;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public boolean isShuffle() {
		return shuffle;
	}

	public boolean getShuffle() {
		return shuffle;
	}

	public void setShuffle(boolean shuffle) {
		this.shuffle = shuffle;
	}

	public boolean isDoNotUseInAdjudication() {
		return doNotUseInAdjudication;
	}

	public void setDoNotUseInAdjudication(boolean doNotUseInAdjudication) {
		this.doNotUseInAdjudication = doNotUseInAdjudication;
	}

	public String getHtmlClasses() {
		return htmlClasses;
	}

	public void setHtmlClasses(String htmlClasses) {
		this.htmlClasses = htmlClasses;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getOriginalDocumentSource() {
		return originalDocumentSource;
	}

	public void setOriginalDocumentSource(String originalDocumentSource) {
		this.originalDocumentSource = originalDocumentSource;
	}

	public AnswerType getAnswerTypeObject() {
		return answerTypeObject;
	}

	public void setAnswerTypeObject(AnswerType answerTypeObject) {
		this.answerTypeObject = answerTypeObject;
	}

	public String getHotKey() {
		return hotKey;
	}

	public void setHotKey(String hotKey) {
		this.hotKey = hotKey;
	}

	public String getIeUrlSource() {
		return ieUrlSource;
	}

	public void setIeUrlSource(String ieUrlSource) {
		this.ieUrlSource = ieUrlSource;
	}

	public boolean isUseEmptyCell() {
		return useEmptyCell;
	}

	public void setUseEmptyCell(boolean useEmptyCell) {
		this.useEmptyCell = useEmptyCell;
	}

	public boolean isUseBlocks() {
		return useBlocks;
	}

	public void setUseBlocks(boolean useBlocks) {
		this.useBlocks = useBlocks;
	}

	public boolean isAppendDataStoreOptions() {
		return appendDataStoreOptions;
	}

	public void setAppendDataStoreOptions(boolean appendDataStoreOptions) {
		this.appendDataStoreOptions = appendDataStoreOptions;
	}

	public boolean isRange() {
		return range;
	}

	public void setRange(boolean range) {
		this.range = range;
	}

	public boolean isManualField() {
		return manualField;
	}

	public void setManualField(boolean manualField) {
		this.manualField = manualField;
	}

	public boolean isAutocompleteField() {
		return autocompleteField;
	}

	public void setAutocompleteField(boolean autocompleteField) {
		this.autocompleteField = autocompleteField;
	}

	public boolean isLetCustomValues() {
		return letCustomValues;
	}

	public void setLetCustomValues(boolean letCustomValues) {
		this.letCustomValues = letCustomValues;
	}

	public boolean isFindMajorityForAllAtomicValues() {
		return findMajorityForAllAtomicValues;
	}

	public void setFindMajorityForAllAtomicValues(boolean findMajorityForAllAtomicValues) {
		this.findMajorityForAllAtomicValues = findMajorityForAllAtomicValues;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public boolean isDoNotNormalizeTaggedText() {
		return doNotNormalizeTaggedText;
	}

	public void setDoNotNormalizeTaggedText(boolean doNotNormalizeTaggedText) {
		this.doNotNormalizeTaggedText = doNotNormalizeTaggedText;
	}

	public boolean isPercentRequired() {
		return percentRequired;
	}

	public void setPercentRequired(boolean percentRequired) {
		this.percentRequired = percentRequired;
	}

	/**
	 * Left out of XML marshalling, so exporting an answer does not follow the link back to its
	 * question.
	 */
	@XmlTransient
	public Question getQuestion() {
		return question;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}

	@Override
	public Answer clone() {
		// Builds a new Answer field by field instead of calling Object.clone. The id is not
		// copied, so the copy is unsaved and its id is null.
		Answer copy = new Answer();
		copy.answerCode = answerCode;
		copy.answerTypeCode = answerTypeCode;
		// Related objects are shared, not copied: the copy points at the same parent, AnswerType
		// and question as the original.
		copy.parentAnswer = parentAnswer;
		copy.sequenceNumber = sequenceNumber;
		copy.required = required;
		copy.allowNA = allowNA;
		copy.multiValue = multiValue;
		copy.constantable = constantable;
		copy.defaultValue = defaultValue;
		copy.options = options;
		copy.dataStoreId = dataStoreId;
		// A new list holding the same child objects, so adding or removing children on the copy
		// leaves the original's list alone. Each child's parentAnswer still points at the
		// original.
		copy.childAnswers = childAnswers == null ? null : new ArrayList<>(childAnswers);
		copy.answerHtml = answerHtml;
		copy.answer = answer;
		copy.shuffle = shuffle;
		copy.doNotUseInAdjudication = doNotUseInAdjudication;
		copy.htmlClasses = htmlClasses;
		copy.category = category;
		copy.originalDocumentSource = originalDocumentSource;
		copy.answerTypeObject = answerTypeObject;
		copy.hotKey = hotKey;
		copy.ieUrlSource = ieUrlSource;
		copy.useEmptyCell = useEmptyCell;
		copy.useBlocks = useBlocks;
		copy.appendDataStoreOptions = appendDataStoreOptions;
		copy.range = range;
		copy.manualField = manualField;
		copy.autocompleteField = autocompleteField;
		copy.letCustomValues = letCustomValues;
		copy.findMajorityForAllAtomicValues = findMajorityForAllAtomicValues;
		// The Date instance is shared, so mutating it through one object changes both.
		copy.lastModified = lastModified;
		copy.doNotNormalizeTaggedText = doNotNormalizeTaggedText;
		copy.percentRequired = percentRequired;
		copy.question = question;
		return copy;
	}
}
