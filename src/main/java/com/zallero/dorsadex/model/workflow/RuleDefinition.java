package com.zallero.dorsadex.model.workflow;

import java.util.ArrayList;
import java.util.List;

/**
 * The definition of a composite rule, kept in the rule's "Rule.Definition" line, with its
 * outcomes.
 */
public class RuleDefinition {

    private List<OutcomeDefinition> outcomeDefinitions = new ArrayList<>();

    /**
     * Returns the live list. Unlike OutcomeDefinition, a null passed to the setter stays null
     * here.
     */
    public List<OutcomeDefinition> getOutcomeDefinitions() {
        return outcomeDefinitions;
    }

    public void setOutcomeDefinitions(List<OutcomeDefinition> outcomeDefinitions) {
        this.outcomeDefinitions = outcomeDefinitions;
    }
}
