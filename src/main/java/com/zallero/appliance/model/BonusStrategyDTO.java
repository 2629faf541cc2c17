/*
 * Serializable holder of a bonus strategy's name, title and template text, with plain getters and
 * setters and no derived values.
 */
package com.zallero.appliance.model;

import java.io.Serializable;

/**
 * The bonus strategy of a run as shown on task pages.
 */
public class BonusStrategyDTO implements Serializable {

    /**
     * A fixed id keeps serialized instances readable across builds as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String name;

    private String title;

    private String template;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }
}
