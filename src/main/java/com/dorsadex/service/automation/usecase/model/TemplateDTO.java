/*
 * A plain bean that JSON binding fills with one template of a use case package, with three enum
 * properties for origination, status and type; its getters and setters only store values.
 */
package com.dorsadex.service.automation.usecase.model;

import com.zallero.requester.model.enums.EntityStatus;
import com.zallero.requester.model.enums.Origination;
import com.zallero.requester.model.enums.TemplateTypeEnum;

/**
 * A template of a use case package, read from its JSON file; the content comes from a file of its own.
 */
public class TemplateDTO {

    /**
     * Kept as given; no uniqueness or emptiness check happens here.
     */
    private String name;

    /**
     * Nothing in this class reads the content file; binding and setContent are the only ways the
     * value gets in.
     */
    private String content;

    private Origination origination;

    private EntityStatus status;

    private TemplateTypeEnum type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Origination getOrigination() {
        return origination;
    }

    public void setOrigination(Origination origination) {
        this.origination = origination;
    }

    public EntityStatus getStatus() {
        return status;
    }

    public void setStatus(EntityStatus status) {
        this.status = status;
    }

    public TemplateTypeEnum getType() {
        return type;
    }

    public void setType(TemplateTypeEnum type) {
        this.type = type;
    }
}
