package com.dorsadex.service.automation.usecase.model;

/**
 * A business rule template of a use case package, read from its JSON file.
 */
public class BusinessRuleTemplateDTO {

    /**
     * No constructor is declared, so all three fields start null and are filled only through the
     * setters.
     */
    private String content;

    private String name;

    private String description;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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
}
