/*
 * JPA entity tying an original campaign and a use case to a model code and version, an
 * online-learning id, a retrain count and a recall figure. It also owns a training config, a
 * current recommendation and a list of experiment histories. Those owned objects are cascaded, so
 * saving or removing the config saves or removes them as well. The campaign and use case are
 * shared references that are only loaded on access.
 */
package com.zallero.requester.model.automation;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.ExperimentHistory;
import com.zallero.requester.model.usecase.CompositeWorkSetting;

import java.util.ArrayList;
import java.util.List;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

/**
 * Automation set-up of a human campaign: the trained model, its use case and the current recommendation.
 */
@Entity
public class AutomationConfig {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Many-to-one, so several configs may point to the same campaign. Loaded lazily, so access
     * needs an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private Campaign originalCampaign;

    @ManyToOne(fetch = FetchType.LAZY)
    private CompositeWorkSetting useCase;

    private String modelCode;

    private String modelVersion;

    private String onlineLearningEGID;

    /**
     * Nullable wrappers. An unset count or recall is null, not 0, and must be checked before
     * unboxing.
     */
    private Long retrainCount;

    private Double automationRecall;

    /**
     * One-to-one with cascade ALL. Persisting, merging or removing the config does the same to its
     * training config and to its recommendation.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private TrainingConfig trainingConfig;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private AutomationRecommendation automationRecommendation;

    /**
     * Unidirectional: the automationConfig_id foreign key column sits in the ExperimentHistory
     * table, and JPA fills it from this list. Cascade ALL also saves and removes the histories
     * with the config.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "automationConfig_id")
    private List<ExperimentHistory> experimentHistories = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Campaign getOriginalCampaign() {
        return originalCampaign;
    }

    public void setOriginalCampaign(Campaign originalCampaign) {
        this.originalCampaign = originalCampaign;
    }

    public CompositeWorkSetting getUseCase() {
        return useCase;
    }

    public void setUseCase(CompositeWorkSetting useCase) {
        this.useCase = useCase;
    }

    public String getModelCode() {
        return modelCode;
    }

    public void setModelCode(String modelCode) {
        this.modelCode = modelCode;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public String getOnlineLearningEGID() {
        return onlineLearningEGID;
    }

    public void setOnlineLearningEGID(String onlineLearningEGID) {
        this.onlineLearningEGID = onlineLearningEGID;
    }

    public Long getRetrainCount() {
        return retrainCount;
    }

    public void setRetrainCount(Long retrainCount) {
        this.retrainCount = retrainCount;
    }

    public Double getAutomationRecall() {
        return automationRecall;
    }

    public void setAutomationRecall(Double automationRecall) {
        this.automationRecall = automationRecall;
    }

    public TrainingConfig getTrainingConfig() {
        return trainingConfig;
    }

    public void setTrainingConfig(TrainingConfig trainingConfig) {
        this.trainingConfig = trainingConfig;
    }

    public AutomationRecommendation getAutomationRecommendation() {
        return automationRecommendation;
    }

    public void setAutomationRecommendation(AutomationRecommendation automationRecommendation) {
        this.automationRecommendation = automationRecommendation;
    }

    public List<ExperimentHistory> getExperimentHistories() {
        return experimentHistories;
    }

    public void setExperimentHistories(List<ExperimentHistory> experimentHistories) {
        this.experimentHistories = experimentHistories;
    }
}
