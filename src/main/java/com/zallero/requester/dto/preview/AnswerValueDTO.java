/*
 * Holds one worker's value for one field of a task preview, created from the value and the
 * assignment status, with the other fields left unset until their setters are called.
 * AnswerItemDTO.addValue takes the item's correct value from the first added value whose
 * correctInputValue is not blank, so that setter must be called before the value is added to an
 * item.
 */
package com.zallero.requester.dto.preview;

import java.util.ArrayList;
import java.util.List;

import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;

/**
 * The value a worker gave for one answer field of a task, with its status, correctness and the worker's accuracy.
 * Further values of a multi-value field are kept in {@link #getMultiValues()}.
 */
public class AnswerValueDTO {

    private String inputValue;
    private AwsHitAssignmentProcessingStatus status;
    /**
     * Final and created empty, with no setter, so further values go into the list that
     * getMultiValues returns.
     */
    private final List<String> multiValues = new ArrayList<>();
    /**
     * Boxed, so null stays a third state beside true and false until it is set.
     */
    private Boolean correct;
    private String correctInputValue;
    private boolean gold;
    /**
     * Boxed and null until set, unlike gold, which defaults to false.
     */
    private Double percent;

    public AnswerValueDTO(String inputValue, AwsHitAssignmentProcessingStatus status) {
        this.inputValue = inputValue;
        this.status = status;
    }

    public String getInputValue() {
        return inputValue;
    }

    public void setInputValue(String inputValue) {
        this.inputValue = inputValue;
    }

    public AwsHitAssignmentProcessingStatus getStatus() {
        return status;
    }

    public void setStatus(AwsHitAssignmentProcessingStatus status) {
        this.status = status;
    }

    public List<String> getMultiValues() {
        return multiValues;
    }

    public Boolean getCorrect() {
        return correct;
    }

    public void setCorrect(Boolean correct) {
        this.correct = correct;
    }

    public String getCorrectInputValue() {
        return correctInputValue;
    }

    public void setCorrectInputValue(String correctInputValue) {
        this.correctInputValue = correctInputValue;
    }

    public boolean isGold() {
        return gold;
    }

    public void setGold(boolean gold) {
        this.gold = gold;
    }

    public Double getPercent() {
        return percent;
    }

    public void setPercent(Double percent) {
        this.percent = percent;
    }
}
