/*
 * Training settings: default preset number, maximum training time, number of parallel fields,
 * metric and training type. All five fields take part in equals and hashCode, and the commons-lang
 * builders compare them null-safely, so two configs with matching null fields are equal.
 */
package com.zallero.requester.service.task.model;

import com.zallero.crowdcontrol.webharvest.TrainingType;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TrainingConfigDTO {

    /**
     * Boxed fields stay null until set, which distinguishes "not given" from zero.
     */
    private Integer defaultPresetNumber;
    private Long maxTrainingTime;
    private Integer numberOfParallelFields;
    private String metric;
    private TrainingType trainingType;

    public Integer getDefaultPresetNumber() {
        return defaultPresetNumber;
    }

    public void setDefaultPresetNumber(Integer defaultPresetNumber) {
        this.defaultPresetNumber = defaultPresetNumber;
    }

    public Long getMaxTrainingTime() {
        return maxTrainingTime;
    }

    public void setMaxTrainingTime(Long maxTrainingTime) {
        this.maxTrainingTime = maxTrainingTime;
    }

    public Integer getNumberOfParallelFields() {
        return numberOfParallelFields;
    }

    /**
     * Takes a primitive int, so this setter cannot put null back into the field, and passing a
     * null Integer argument throws on unboxing.
     */
    public void setNumberOfParallelFields(int numberOfParallelFields) {
        this.numberOfParallelFields = numberOfParallelFields;
    }

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public TrainingType getTrainingType() {
        return trainingType;
    }

    public void setTrainingType(TrainingType trainingType) {
        this.trainingType = trainingType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TrainingConfigDTO that = (TrainingConfigDTO) o;

        // Appends the same five fields as hashCode, only in a different order, so equal objects
        // still hash alike.
        return new EqualsBuilder().append(maxTrainingTime, that.maxTrainingTime).append(
                numberOfParallelFields, that.numberOfParallelFields).append(
                defaultPresetNumber, that.defaultPresetNumber).append(metric, that.metric)
                .append(trainingType, that.trainingType).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(defaultPresetNumber).append(maxTrainingTime)
                .append(numberOfParallelFields).append(metric).append(trainingType).toHashCode();
    }

}
