/*
 * Serializable value pairing one CompositeRuleDataItemContext item with an approve-or-reject flag
 * and feedback text, built in one constructor call and open to change through setters.
 */
package com.zallero.objective.model;

import java.io.Serializable;

public class RuleAssingmentDecision implements Serializable {

    private static final long serialVersionUID = 2549356208651536801L;
    private CompositeRuleDataItemContext item;
    private boolean approve;
    private String feedback;

    /**
     * Stores the arguments as given, with no null checks.
     */
    public RuleAssingmentDecision(CompositeRuleDataItemContext item, boolean approve, String feedback) {
        super();
        this.item = item;
        this.approve = approve;
        this.feedback = feedback;
    }

    public CompositeRuleDataItemContext getItem() {
        return item;
    }

    public void setItem(CompositeRuleDataItemContext item) {
        this.item = item;
    }

    public boolean isApprove() {
        return approve;
    }

    public void setApprove(boolean approve) {
        this.approve = approve;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

}
