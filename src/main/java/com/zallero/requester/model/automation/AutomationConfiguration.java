package com.zallero.requester.model.automation;

import java.util.List;

/**
 * Automation configuration as the AutoML service returns it (JSON).
 */
public class AutomationConfiguration {

    /**
     * Null until set, so callers must check before iterating.
     */
    private List<ModelGroup> modelGroups;

    public List<ModelGroup> getModelGroups() {
        return modelGroups;
    }

    public void setModelGroups(List<ModelGroup> modelGroups) {
        this.modelGroups = modelGroups;
    }
}
