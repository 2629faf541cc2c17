/*
 * A plain bean that JSON binding fills with one work setting of a use case package; its getters
 * and setters only store and return values and check nothing.
 */
package com.dorsadex.service.automation.usecase.model;

import com.zallero.requester.model.usecase.WorkSettingContentType;

/**
 * A work setting of a use case package, read from its JSON file.
 */
public class WorkSettingDTO {

    private String name;

    private String description;

    private WorkSettingContentType contentType;

    /**
     * Kept as raw text; nothing here parses or validates it.
     */
    private String useCaseConfiguration;

    /**
     * The accessors are isPrivate and setPrivate, so with default bean naming the property is seen
     * as "private", not "isPrivate".
     */
    private boolean isPrivate;

    /**
     * A primitive, so it reads false when the JSON omits it.
     */
    private boolean enabled;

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

    public String getUseCaseConfiguration() {
        return useCaseConfiguration;
    }

    public void setUseCaseConfiguration(String useCaseConfiguration) {
        this.useCaseConfiguration = useCaseConfiguration;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
