/*
 * Plain value object, not a JPA entity, carrying an experiment group's id, name, model name and
 * auto-switch flag. It has only accessors and two constructors.
 */
package com.zallero.dorsadex.model.task;

/**
 * An experiment group of the analytics service that a task's model can be taken from.
 */
public class ExperimentData {

    private String id;

    private String name;

    private String modelName;

    /**
     * A primitive, so it is false unless set through the setter or the four-argument constructor.
     */
    private boolean modelAutoSwitch;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public boolean isModelAutoSwitch() {
        return modelAutoSwitch;
    }

    public void setModelAutoSwitch(boolean modelAutoSwitch) {
        this.modelAutoSwitch = modelAutoSwitch;
    }

    /**
     * Lets code build an empty instance and fill it through setters.
     */
    public ExperimentData() {
    }

    /**
     * Sets all four fields at once. Arguments are stored as given, with no null checks.
     */
    public ExperimentData(String id, String name, String modelName, boolean modelAutoSwitch) {
        this.id = id;
        this.name = name;
        this.modelName = modelName;
        this.modelAutoSwitch = modelAutoSwitch;
    }
}
