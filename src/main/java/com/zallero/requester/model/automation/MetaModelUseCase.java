/*
 * Plain bean for a use case with a code, a title, a description and a nested MetaModelType. No
 * field is checked, so each may be null.
 */
package com.zallero.requester.model.automation;

public class MetaModelUseCase {

    private String code;

    private String title;

    private String description;

    private MetaModelType modelType;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public MetaModelType getModelType() {
        return modelType;
    }

    public void setModelType(MetaModelType modelType) {
        this.modelType = modelType;
    }
}
