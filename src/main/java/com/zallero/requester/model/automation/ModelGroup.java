/*
 * Plain bean held in the list of AutomationConfiguration. It stores a fields string and a minimum
 * average probability, which is a primitive double and stays 0.0 when never set.
 */
package com.zallero.requester.model.automation;

public class ModelGroup {

    private String fields;

    private double averageProbabilityMin;

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public double getAverageProbabilityMin() {
        return averageProbabilityMin;
    }

    public void setAverageProbabilityMin(double averageProbabilityMin) {
        this.averageProbabilityMin = averageProbabilityMin;
    }
}
