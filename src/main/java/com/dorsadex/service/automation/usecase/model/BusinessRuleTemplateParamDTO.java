/*
 * A mutable bean with a no-argument constructor and a getter and setter for each of its five
 * string properties, so JSON binding can fill it by property name; it holds no logic and checks
 * none of its values.
 */
package com.dorsadex.service.automation.usecase.model;

/**
 * A parameter of a business rule template of a use case package, read from its JSON file.
 */
public class BusinessRuleTemplateParamDTO {

    private String code;

    private String name;

    private String description;

    private String type;

    /**
     * Kept as a string whatever the type field says; nothing here converts it.
     */
    private String defaultValue;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
