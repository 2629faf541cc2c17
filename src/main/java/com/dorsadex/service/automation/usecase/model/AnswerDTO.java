/*
 * Carries a flat record of text values, boolean flags and one int position through JavaBeans-style
 * getter and setter pairs, with no logic beyond storing what it is given. It has no constructor of
 * its own, so an instance starts from the implicit no-argument constructor with every flag false,
 * sequenceNumber 0 and every String null. Callers then fill it field by field, in any order.
 * Without equals or hashCode, two instances holding the same values still compare unequal and hash
 * differently.
 */
package com.dorsadex.service.automation.usecase.model;

public class AnswerDTO {

    /**
     * Flag fields default to false, so a flag that was never set reads the same as one explicitly
     * set to false, and nothing here can tell the two apart.
     */
    private boolean allowNA;
    private String answer;
    private String answerCode;
    private String answerHtml;
    /**
     * Kept as free text, unlike the enum-typed answerTypeGroup of AnswerTypeDTO, so moving a value
     * between the two needs a conversion this class does not perform; any string is accepted,
     * including one that matches no enum constant.
     */
    private String answerTypeGroup;
    private String answerTypeCode;
    private boolean appendDataStoreOptions;
    private boolean autocompleteField;
    private String category;
    private boolean constantable;
    private String defaultValue;
    private boolean doNotNormalizeTaggedText;
    /**
     * For the negated flags doNotNormalizeTaggedText and doNotUseInAdjudication, the false default
     * is the opposite of what the name asserts, so an unset instance reports that neither opt-out
     * applies.
     */
    private boolean doNotUseInAdjudication;
    private boolean findMajorityForAllAtomicValues;
    private String htmlClasses;
    private boolean letCustomValues;
    private boolean manualField;
    private boolean multiValue;
    /**
     * Options arrive as one String rather than a collection; nothing in this class splits, parses
     * or checks it, so its format is whatever the writer and reader agree on.
     */
    private String options;
    private String originalDocumentSource;
    private boolean percentRequired;
    private boolean range;
    private boolean required;
    /**
     * A primitive int, so an unset value reads as 0 and can never be null; duplicate or negative
     * numbers across instances are not rejected here.
     */
    private int sequenceNumber;
    private boolean useBlocks;
    private boolean useEmptyCell;
    private boolean shuffle;

    /**
     * Held as text rather than as an object reference, so this class resolves nothing through it.
     */
    private String parent;
    /**
     * Free text with no format, length or uniqueness check, so two instances may carry the same
     * value.
     */
    private String hotKey;

    /**
     * The is-prefix on boolean getters such as isAllowNA makes bean introspection expose the
     * property as allowNA, so renaming a getter or setter changes the exposed property name.
     */
    public boolean isAllowNA() {
        return allowNA;
    }

    public void setAllowNA(boolean allowNA) {
        this.allowNA = allowNA;
    }

    public String getAnswer() {
        return answer;
    }

    /**
     * Each String setter stores its argument as is, null and empty text included, and the matching
     * getter returns that same reference.
     */
    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getAnswerCode() {
        return answerCode;
    }

    public void setAnswerCode(String answerCode) {
        this.answerCode = answerCode;
    }

    public String getAnswerHtml() {
        return answerHtml;
    }

    public void setAnswerHtml(String answerHtml) {
        this.answerHtml = answerHtml;
    }

    public String getAnswerTypeGroup() {
        return answerTypeGroup;
    }

    public void setAnswerTypeGroup(String answerTypeGroup) {
        this.answerTypeGroup = answerTypeGroup;
    }

    public String getAnswerTypeCode() {
        return answerTypeCode;
    }

    public void setAnswerTypeCode(String answerTypeCode) {
        this.answerTypeCode = answerTypeCode;
    }

    public boolean isAppendDataStoreOptions() {
        return appendDataStoreOptions;
    }

    public void setAppendDataStoreOptions(boolean appendDataStoreOptions) {
        this.appendDataStoreOptions = appendDataStoreOptions;
    }

    public boolean isAutocompleteField() {
        return autocompleteField;
    }

    public void setAutocompleteField(boolean autocompleteField) {
        this.autocompleteField = autocompleteField;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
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

    public boolean isDoNotNormalizeTaggedText() {
        return doNotNormalizeTaggedText;
    }

    public void setDoNotNormalizeTaggedText(boolean doNotNormalizeTaggedText) {
        this.doNotNormalizeTaggedText = doNotNormalizeTaggedText;
    }

    public boolean isDoNotUseInAdjudication() {
        return doNotUseInAdjudication;
    }

    public void setDoNotUseInAdjudication(boolean doNotUseInAdjudication) {
        this.doNotUseInAdjudication = doNotUseInAdjudication;
    }

    public boolean isFindMajorityForAllAtomicValues() {
        return findMajorityForAllAtomicValues;
    }

    public void setFindMajorityForAllAtomicValues(boolean findMajorityForAllAtomicValues) {
        this.findMajorityForAllAtomicValues = findMajorityForAllAtomicValues;
    }

    public String getHtmlClasses() {
        return htmlClasses;
    }

    public void setHtmlClasses(String htmlClasses) {
        this.htmlClasses = htmlClasses;
    }

    public boolean isLetCustomValues() {
        return letCustomValues;
    }

    public void setLetCustomValues(boolean letCustomValues) {
        this.letCustomValues = letCustomValues;
    }

    public boolean isManualField() {
        return manualField;
    }

    public void setManualField(boolean manualField) {
        this.manualField = manualField;
    }

    public boolean isMultiValue() {
        return multiValue;
    }

    public void setMultiValue(boolean multiValue) {
        this.multiValue = multiValue;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public String getOriginalDocumentSource() {
        return originalDocumentSource;
    }

    public void setOriginalDocumentSource(String originalDocumentSource) {
        this.originalDocumentSource = originalDocumentSource;
    }

    public boolean isPercentRequired() {
        return percentRequired;
    }

    public void setPercentRequired(boolean percentRequired) {
        this.percentRequired = percentRequired;
    }

    public boolean isRange() {
        return range;
    }

    public void setRange(boolean range) {
        this.range = range;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public boolean isUseBlocks() {
        return useBlocks;
    }

    public void setUseBlocks(boolean useBlocks) {
        this.useBlocks = useBlocks;
    }

    public boolean isUseEmptyCell() {
        return useEmptyCell;
    }

    public void setUseEmptyCell(boolean useEmptyCell) {
        this.useEmptyCell = useEmptyCell;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getHotKey() {
        return hotKey;
    }

    public void setHotKey(String hotKey) {
        this.hotKey = hotKey;
    }
}
