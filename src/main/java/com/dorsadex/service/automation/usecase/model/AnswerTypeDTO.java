/*
 * Holds one record as mutable fields reached through getters and setters: two library enums fix
 * the group and the value type, code, title and description are free text, and several boolean
 * flags complete it. Nothing is validated or derived, and an unset instance has null enums and
 * strings and false flags.
 */
package com.dorsadex.service.automation.usecase.model;

import com.zallero.requester.model.enums.AnswerTypeGroupEnum;
import com.zallero.requester.model.enums.AnswerValueType;

public class AnswerTypeDTO {

    /**
     * Typed as AnswerTypeGroupEnum, whereas AnswerDTO keeps the same-named field as a String, so
     * copying between them needs an explicit name conversion.
     */
    private AnswerTypeGroupEnum answerTypeGroup;
    /**
     * Not checked for uniqueness or format; callers that key lookups on it must ensure that
     * themselves.
     */
    private String code;
    private String description;
    private boolean optionsAvailable;
    private boolean showDefaultValue;
    private boolean showForFieldScheme;
    private boolean showForHumanTask;
    private boolean showForMachineConfig;
    private String title;
    /**
     * Stays null until set, so code that switches on it must handle null first, or the switch
     * throws a NullPointerException.
     */
    private AnswerValueType valueType;

    public AnswerTypeGroupEnum getAnswerTypeGroup() {
        return answerTypeGroup;
    }

    public void setAnswerTypeGroup(AnswerTypeGroupEnum answerTypeGroup) {
        this.answerTypeGroup = answerTypeGroup;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isOptionsAvailable() {
        return optionsAvailable;
    }

    public void setOptionsAvailable(boolean optionsAvailable) {
        this.optionsAvailable = optionsAvailable;
    }

    public boolean isShowDefaultValue() {
        return showDefaultValue;
    }

    public void setShowDefaultValue(boolean showDefaultValue) {
        this.showDefaultValue = showDefaultValue;
    }

    public boolean isShowForFieldScheme() {
        return showForFieldScheme;
    }

    public void setShowForFieldScheme(boolean showForFieldScheme) {
        this.showForFieldScheme = showForFieldScheme;
    }

    public boolean isShowForHumanTask() {
        return showForHumanTask;
    }

    public void setShowForHumanTask(boolean showForHumanTask) {
        this.showForHumanTask = showForHumanTask;
    }

    public boolean isShowForMachineConfig() {
        return showForMachineConfig;
    }

    public void setShowForMachineConfig(boolean showForMachineConfig) {
        this.showForMachineConfig = showForMachineConfig;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public AnswerValueType getValueType() {
        return valueType;
    }

    public void setValueType(AnswerValueType valueType) {
        this.valueType = valueType;
    }
}
