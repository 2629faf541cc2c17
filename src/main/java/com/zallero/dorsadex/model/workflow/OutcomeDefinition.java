/*
 * Plain bean for one outcome entry: an outcome id, a conditional flag, a flag for renaming the
 * automation answer item, untyped conditions and custom condition strings. Both lists are
 * recreated on demand when null. The getters and addCustomCondition therefore never return or use
 * null, even after setConditions(null) or setCustomConditions(null).
 */
package com.zallero.dorsadex.model.workflow;

import java.util.ArrayList;
import java.util.List;

/**
 * One outcome of a composite rule, as kept in the rule's "RuleOutcome.Definition" line: the
 * outcome id, whether it applies only under conditions, and those conditions.
 */
public class OutcomeDefinition {

    private String outcomeId;

    private boolean conditional;

    private boolean renameAutomationAnswerItem;

    /**
     * Elements are untyped, so readers must check and cast each one.
     */
    private List<Object> conditions = new ArrayList<>();

    private List<String> customConditions = new ArrayList<>();

    public String getOutcomeId() {
        return outcomeId;
    }

    public void setOutcomeId(String outcomeId) {
        this.outcomeId = outcomeId;
    }

    public boolean isConditional() {
        return conditional;
    }

    public void setConditional(boolean conditional) {
        this.conditional = conditional;
    }

    public boolean isRenameAutomationAnswerItem() {
        return renameAutomationAnswerItem;
    }

    public void setRenameAutomationAnswerItem(boolean renameAutomationAnswerItem) {
        this.renameAutomationAnswerItem = renameAutomationAnswerItem;
    }

    /**
     * Returns the live list, so a caller's additions change this definition.
     */
    public List<Object> getConditions() {
        if (conditions == null) {
            conditions = new ArrayList<>();
        }
        return conditions;
    }

    public void setConditions(List<Object> conditions) {
        // Stores the reference as given, without copying. A null is replaced by a new list on the
        // next get.
        this.conditions = conditions;
    }

    public List<String> getCustomConditions() {
        if (customConditions == null) {
            customConditions = new ArrayList<>();
        }
        return customConditions;
    }

    public void setCustomConditions(List<String> customConditions) {
        this.customConditions = customConditions;
    }

    /**
     * Accepts duplicates and null strings as they are.
     */
    public void addCustomCondition(String condition) {
        if (customConditions == null) {
            customConditions = new ArrayList<>();
        }
        customConditions.add(condition);
    }
}
