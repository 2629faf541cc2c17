/*
 * Plain bean of three strings (type, group and description). MetaModelUseCase uses it as its model
 * type, and every field stays null until set.
 */
package com.zallero.requester.model.automation;

public class MetaModelType {

    private String type;

    private String group;

    private String description;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
