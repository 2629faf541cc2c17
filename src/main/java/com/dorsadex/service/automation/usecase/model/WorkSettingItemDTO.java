package com.dorsadex.service.automation.usecase.model;

import com.zallero.requester.model.usecase.QuestionParamType;

/**
 * An item of a work setting of a use case package, read from its JSON file.
 */
public class WorkSettingItemDTO {

    private QuestionParamType type;

    /**
     * Kept as a string whatever the type is; nothing here checks that the two match.
     */
    private String value;

    public QuestionParamType getType() {
        return type;
    }

    public void setType(QuestionParamType type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
