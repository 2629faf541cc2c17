/*
 * A plain bean whose getters and setters let JSON binding fill a machine work setting by property
 * name, with its content type and machine setting type held as enum values; it holds no logic of
 * its own.
 */
package com.dorsadex.service.automation.usecase.model;

import com.zallero.requester.model.enums.MachineWorkSettingType;
import com.zallero.requester.model.usecase.WorkSettingContentType;

/**
 * A machine work setting of a use case package, read from its JSON file.
 */
public class MachineWorkSettingDTO {

    private String name;

    private String description;

    private WorkSettingContentType contentType;

    /**
     * Like contentType, this is an enum of the requester model, so the JSON has to hold a value
     * that type accepts.
     */
    private MachineWorkSettingType machineWorkSettingType;

    /**
     * A primitive that reads false when the JSON omits it.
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

    public MachineWorkSettingType getMachineWorkSettingType() {
        return machineWorkSettingType;
    }

    public void setMachineWorkSettingType(MachineWorkSettingType machineWorkSettingType) {
        this.machineWorkSettingType = machineWorkSettingType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
