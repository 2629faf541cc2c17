/*
 * Holds an identity pair (id and uuid), text content, a parameter string and two enum types as
 * mutable fields with plain accessors. Nothing here runs, parses or validates the content or the
 * parameter values.
 */
package com.dorsadex.service.automation.usecase.model;

import com.zallero.requester.model.enums.RuleTypeEnum;
import com.zallero.requester.model.enums.WorkflowRuleMode;

public class BusinessRuleDTO {

    /**
     * A Long wrapper, so an instance can carry null here; unboxing it to long in that state throws
     * NullPointerException.
     */
    private Long id;
    private String content;
    private String name;
    /**
     * One String; any structure inside it is left to its readers.
     */
    private String paramValues;
    private RuleTypeEnum ruleType;
    private String ruleTypeUI;
    /**
     * Nothing keeps id and uuid consistent, so either may be set without the other.
     */
    private String uuid;
    private WorkflowRuleMode workflowRuleMode;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParamValues() {
        return paramValues;
    }

    public void setParamValues(String paramValues) {
        this.paramValues = paramValues;
    }

    public RuleTypeEnum getRuleType() {
        return ruleType;
    }

    public void setRuleType(RuleTypeEnum ruleType) {
        this.ruleType = ruleType;
    }

    public String getRuleTypeUI() {
        return ruleTypeUI;
    }

    public void setRuleTypeUI(String ruleTypeUI) {
        this.ruleTypeUI = ruleTypeUI;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public WorkflowRuleMode getWorkflowRuleMode() {
        return workflowRuleMode;
    }

    public void setWorkflowRuleMode(WorkflowRuleMode workflowRuleMode) {
        this.workflowRuleMode = workflowRuleMode;
    }
}
