package com.zallero.requester.model.enums;

public enum RuleTypeEnum {
    /**
     * Only WORKFLOW_RULE allows duplicate names on import.
     */
    DROOLS(false),
    GOLD_RULE(false),
    QUALIFICATION(false),
    TASK_COMPARATOR(false),
    WORKFLOW_RULE(true);

    private final boolean duplicationNameAvaliableOnImport;

    RuleTypeEnum(boolean duplicationNameAvaliableOnImport) {
        this.duplicationNameAvaliableOnImport = duplicationNameAvaliableOnImport;
    }

    /**
     * Whether rules of this type may share a name, so that an imported rule is saved as a new rule instead of
     * being matched with a stored one. Workflow rules belong to the steps of one workflow.
     */
    public boolean isDuplicationNameAvaliableOnImport() {
        return duplicationNameAvaliableOnImport;
    }
}
