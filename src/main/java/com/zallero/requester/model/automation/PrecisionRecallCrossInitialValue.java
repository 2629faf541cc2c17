/*
 * Plain bean with three Double wrappers (precision, recall and threshold). Each is null until set,
 * so unboxing an unset value throws NullPointerException.
 */
package com.zallero.requester.model.automation;

public class PrecisionRecallCrossInitialValue {

    private Double precision;

    private Double recall;

    private Double threshold;

    public Double getPrecision() {
        return precision;
    }

    public void setPrecision(Double precision) {
        this.precision = precision;
    }

    public Double getRecall() {
        return recall;
    }

    public void setRecall(Double recall) {
        this.recall = recall;
    }

    public Double getThreshold() {
        return threshold;
    }

    public void setThreshold(Double threshold) {
        this.threshold = threshold;
    }
}
