/*
 * A plain bean that JSON binding fills with one question of a use case package: its two assignment
 * numbers, its texts, a currency string and two enum settings. Its getters and setters only store
 * and return values, and nothing here compares the two assignment numbers with each other.
 */
package com.dorsadex.service.automation.usecase.model;

import com.zallero.requester.model.enums.Origination;
import com.zallero.requester.model.enums.QuestionCategoryTypeEnum;

/**
 * A question (task definition) of a use case package, read from its JSON file.
 */
public class QuestionDTO {

    /**
     * Primitive longs read 0 when the JSON omits them, and nothing here rejects negative values.
     */
    private long maxAssignments;

    private long assignmentLimit;

    private String title;

    /**
     * One string, not a list; any separators inside it are kept exactly as the JSON gives them.
     */
    private String keywords;

    private String description;

    /**
     * A free string; no currency code format is checked here.
     */
    private String currency;

    private QuestionCategoryTypeEnum categoryType;

    private Origination origination;

    public long getMaxAssignments() {
        return maxAssignments;
    }

    public void setMaxAssignments(long maxAssignments) {
        this.maxAssignments = maxAssignments;
    }

    public long getAssignmentLimit() {
        return assignmentLimit;
    }

    public void setAssignmentLimit(long assignmentLimit) {
        this.assignmentLimit = assignmentLimit;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public QuestionCategoryTypeEnum getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(QuestionCategoryTypeEnum categoryType) {
        this.categoryType = categoryType;
    }

    public Origination getOrigination() {
        return origination;
    }

    public void setOrigination(Origination origination) {
        this.origination = origination;
    }
}
