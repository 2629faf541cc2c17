/*
 * JPA entity holding the settings of one automation training: a training type, a maximum training
 * time, a number of parallel fields, a default preset number and a metric, each read and written
 * through plain getters and setters.
 */
package com.zallero.requester.model.automation;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class TrainingConfig {

    /**
     * The database assigns the key through an identity column on insert, so it stays null until
     * the entity is persisted and flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Stored as the constant's name, so renaming a constant leaves existing rows unreadable, while
     * reordering the constants is harmless.
     */
    @Enumerated(EnumType.STRING)
    private AutomationTrainingType trainingType;

    /**
     * Boxed like the other settings, so a column with no value reads back as null rather than
     * zero.
     */
    private Long maxTrainingTime;

    private Integer numberOfParallelFields;

    private Integer defaultPresetNumber;

    @Enumerated(EnumType.STRING)
    private TrainingMetric metric;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public AutomationTrainingType getTrainingType() {
        return trainingType;
    }

    public void setTrainingType(AutomationTrainingType trainingType) {
        this.trainingType = trainingType;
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

    public void setNumberOfParallelFields(Integer numberOfParallelFields) {
        this.numberOfParallelFields = numberOfParallelFields;
    }

    public Integer getDefaultPresetNumber() {
        return defaultPresetNumber;
    }

    public void setDefaultPresetNumber(Integer defaultPresetNumber) {
        this.defaultPresetNumber = defaultPresetNumber;
    }

    public TrainingMetric getMetric() {
        return metric;
    }

    public void setMetric(TrainingMetric metric) {
        this.metric = metric;
    }
}
