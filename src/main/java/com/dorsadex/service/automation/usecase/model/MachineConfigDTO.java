/*
 * Holds a name, a description, two free-text payloads, an inclusion code, two library enums and a
 * deleted flag as mutable fields; no field is parsed, validated or derived.
 */
package com.dorsadex.service.automation.usecase.model;

import com.zallero.requester.model.enums.MachineWorkSettingType;
import com.zallero.requester.model.machine.MachineConfigSourceType;

public class MachineConfigDTO {

    private String name;
    private String description;
    /**
     * jsonParams and answers are raw Strings, and nothing here checks that their content is
     * well-formed, so malformed text is stored without complaint.
     */
    private String jsonParams;
    private String answers;
    /**
     * The isDeleted field yields isDeleted() and setDeleted(boolean), which gives a bean property
     * named deleted that defaults to false.
     */
    private boolean isDeleted;
    private MachineWorkSettingType machineWorkSettingType;
    private String inclusionCode;
    /**
     * sourceType and machineWorkSettingType start null and stay null unless set.
     */
    private MachineConfigSourceType sourceType;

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

    public String getJsonParams() {
        return jsonParams;
    }

    public void setJsonParams(String jsonParams) {
        this.jsonParams = jsonParams;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public MachineWorkSettingType getMachineWorkSettingType() {
        return machineWorkSettingType;
    }

    public void setMachineWorkSettingType(MachineWorkSettingType machineWorkSettingType) {
        this.machineWorkSettingType = machineWorkSettingType;
    }

    public String getInclusionCode() {
        return inclusionCode;
    }

    public void setInclusionCode(String inclusionCode) {
        this.inclusionCode = inclusionCode;
    }

    public MachineConfigSourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(MachineConfigSourceType sourceType) {
        this.sourceType = sourceType;
    }

    public String getAnswers() {
        return answers;
    }

    public void setAnswers(String answers) {
        this.answers = answers;
    }
}
