/*
 * Holds a name, a description, a public identifier, an executing-type enum and three flags as
 * mutable fields with plain accessors and no checks.
 */
package com.dorsadex.service.automation.usecase.model;

import com.zallero.requester.model.enums.ExecutingTypeEnum;

public class WorkCategoryDTO {

    private String name;
    private String description;
    private ExecutingTypeEnum executingType;
    private String publicId;
    /**
     * The three flags are primitive booleans named with an is-prefix, so a new instance reports
     * all false, and introspection sees properties named private, automation and enabled.
     */
    private boolean isPrivate;
    private boolean isAutomation;
    private boolean isEnabled;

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

    public ExecutingTypeEnum getExecutingType() {
        return executingType;
    }

    public void setExecutingType(ExecutingTypeEnum executingType) {
        this.executingType = executingType;
    }

    public String getPublicId() {
        return publicId;
    }

    public void setPublicId(String publicId) {
        this.publicId = publicId;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    /**
     * The parameter is named aPrivate because private is a Java keyword and cannot be used as a
     * name.
     */
    public void setPrivate(boolean aPrivate) {
        isPrivate = aPrivate;
    }

    public boolean isAutomation() {
        return isAutomation;
    }

    public void setAutomation(boolean automation) {
        isAutomation = automation;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }
}
