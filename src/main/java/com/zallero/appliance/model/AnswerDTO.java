/*
 * Holds one answer field as serializable data: its code, data, display and behaviour flags,
 * default values, options and a tree of child answers. Child answers live in a final list that
 * addChildAnswer appends to, and getAllChildrenCount walks that tree recursively. getTop works out
 * whether the answer is top-level from parentId and the isTop flag, rather than just returning the
 * stored field. The default-value and options maps start empty. setDefaultValues can replace the
 * default-value map, but optionsMap has no setter, so callers fill it through the map that
 * getOptionsMap returns.
 */
package com.zallero.appliance.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnswerDTO implements Serializable {
    private static final long serialVersionUID = -6427301082963704236L;

    private Long id;

    private String code;

    public AnswerDTO() {
    }

    /**
     * Sets only id, code, data and simpleData. Every other field keeps its default: null for
     * objects and wrapper flags, false for primitive booleans, and the empty maps and child list
     * from the initializers. Those initializers run before this body even though they are declared
     * further down.
     */
    public AnswerDTO(Long id, String code, String data, String simpleData) {
        super();
        this.id = id;
        this.code = code;
        this.data = data;
        this.simpleData = simpleData;
    }

    private String data;

    private String simpleData;

    private String type;

    private String options;

    private String htmlClasses;

    private String description;

    private Boolean required;

    private Boolean allowNA;

    /**
     * Null here means the flag was never set. getTop treats null as top-level unless parentId is
     * present.
     */
    private Boolean isTop;

    private Boolean isShuffle;

    private Long parentId;

    private String defaultValue;

    /**
     * Starts as an empty HashMap, but setDefaultValues stores whatever map it is given, including
     * null.
     */
    private Map<String, String> defaultValues = new HashMap<>();

    private boolean doNotUseInAdjudication;

    private String hotKey;

    private String ieUrlSource;

    private boolean multiValue;

    private boolean constantable;

    private boolean useEmptyCell;

    private String category;

    private String originalDocumentSource;

    /**
     * The list instance never changes for the life of the object. getChildAnswers returns it
     * directly, so adding to the returned list changes this answer's tree.
     */
    private final List<AnswerDTO> childAnswers = new ArrayList<>();

    /**
     * There is no setter, so entries are added by changing the map that getOptionsMap returns.
     */
    private Map<String, String> optionsMap = new HashMap<>();

    private boolean useBlocks;

    private boolean appendDataStoreOptions;

    private boolean range;

    private boolean manualField;

    private boolean autocompleteField;
    
    private boolean letCustomValues;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getSimpleData() {
        return simpleData;
    }

    public void setSimpleData(String simpleData) {
        this.simpleData = simpleData;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public Boolean getAllowNA() {
        return allowNA;
    }

    public void setAllowNA(Boolean allowNA) {
        this.allowNA = allowNA;
    }

    /**
     * Returns TRUE unless parentId is set or isTop is explicitly FALSE, and it never returns null.
     * For example, parentId 7 with isTop TRUE gives FALSE, and a null parentId with a null isTop
     * gives TRUE.
     */
    public Boolean getTop() {
        Boolean result = Boolean.TRUE;
        if (parentId != null || (isTop != null && isTop.equals(Boolean.FALSE))) {
            result = Boolean.FALSE;
        }
        return result;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public List<AnswerDTO> getChildAnswers() {
        return childAnswers;
    }

    /**
     * Appends without checking for duplicates or null, and does not set the child's parentId.
     * getTop on the child therefore still relies on parentId and isTop being set separately.
     */
    public void addChildAnswer(AnswerDTO answerDTO) {
        childAnswers.add(answerDTO);
    }

    public boolean getDoNotUseInAdjudication() {
        return doNotUseInAdjudication;
    }

    public void setDoNotUseInAdjudication(boolean doNotUseInAdjudication) {
        this.doNotUseInAdjudication = doNotUseInAdjudication;
    }

    /**
     * Returns the raw wrapper, which is null when setShuffle was never called.
     */
    public Boolean getShuffle() {
        return isShuffle;
    }

    public void setShuffle(Boolean shuffle) {
        isShuffle = shuffle;
    }

    public String getHtmlClasses() {
        return htmlClasses;
    }

    public void setHtmlClasses(String htmlClasses) {
        this.htmlClasses = htmlClasses;
    }

    /**
     * Returns the raw isTop field, which may be null. Use getTop for the derived top-level answer
     * that also considers parentId.
     */
    public Boolean isTop() {
        return isTop;
    }

    public void setTop(Boolean isTop) {
        this.isTop = isTop;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Map<String, String> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Map<String, String> defaultValues) {
        this.defaultValues = defaultValues;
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

    public Map<String, String> getOptionsMap() {
        return optionsMap;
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

    public boolean isUseEmptyCell() {
        return useEmptyCell;
    }

    public void setUseEmptyCell(boolean useEmptyCell) {
        this.useEmptyCell = useEmptyCell;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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
    
    /**
     * Counts all descendants but not this answer itself. For example, two children where the first
     * has three children and the second has none gives 2 + 3 + 0 = 5. The tree must not contain an
     * answer that is reachable from itself, or the recursion continues until the stack overflows.
     */
    public int getAllChildrenCount() {
        List<AnswerDTO> children = getChildAnswers();
        int result = children.size();
        for (AnswerDTO child : children) {
            result += child.getAllChildrenCount();
        }
        return result;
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
}
