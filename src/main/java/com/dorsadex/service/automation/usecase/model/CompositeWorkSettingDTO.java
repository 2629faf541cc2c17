/*
 * A plain bean whose getters and setters let JSON binding fill a composite work setting by
 * property name; it does no checks and no conversion of its own.
 */
package com.dorsadex.service.automation.usecase.model;

import com.zallero.requester.model.usecase.WorkSettingContentType;

/**
 * A composite work setting of a use case package, read from its JSON file.
 */
public class CompositeWorkSettingDTO {

    private String name;

    private String description;

    private WorkSettingContentType contentType;

    /**
     * A primitive, so it reads false when the JSON leaves it out.
     */
    private boolean enabled;

    /**
     * A boxed Integer, so an absent threshold stays null and can be told apart from zero.
     */
    private Integer automationQualityThreshold;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public WorkSettingContentType getContentType() {
        return contentType;
    }

    public void setContentType(WorkSettingContentType contentType) {
        this.contentType = contentType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getAutomationQualityThreshold() {
        return automationQualityThreshold;
    }

    public void setAutomationQualityThreshold(Integer automationQualityThreshold) {
        this.automationQualityThreshold = automationQualityThreshold;
    }
}
