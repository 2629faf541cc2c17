package com.zallero.requester.dto.preview;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * One field of a task question in the preview: the value of each worker, by worker native id, and the accuracy of
 * the correct value.
 */
public class AnswerItemDTO {

    private final String name;
    private final Map<String, AnswerValueDTO> values = new LinkedHashMap<>();
    private String correctInputValue;
    /**
     * Starts at 0.0 until set.
     */
    private double accuracy;
    private Boolean workerAccuraciesRecalculatable = Boolean.FALSE;

    public AnswerItemDTO(String name) {
        this.name = name;
    }

    /**
     * Sets the value of a worker; the first correct value given by a value becomes the correct value of the item.
     */
    public void addValue(String workerNativeId, AnswerValueDTO value) {
        // A second value from the same worker replaces the first; a null value is stored too.
        values.put(workerNativeId, value);
        // Only while blank, so an earlier blank correct value leaves it open and a later non-blank
        // one fills it; once set it never changes.
        if (StringUtils.isBlank(correctInputValue) && value != null) {
            correctInputValue = value.getCorrectInputValue();
        }
    }

    public String getName() {
        return name;
    }

    public Map<String, AnswerValueDTO> getValues() {
        return values;
    }

    public String getCorrectInputValue() {
        return correctInputValue;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public Boolean getWorkerAccuraciesRecalculatable() {
        return workerAccuraciesRecalculatable;
    }

    public void setWorkerAccuraciesRecalculatable(Boolean workerAccuraciesRecalculatable) {
        this.workerAccuraciesRecalculatable = workerAccuraciesRecalculatable;
    }
}
