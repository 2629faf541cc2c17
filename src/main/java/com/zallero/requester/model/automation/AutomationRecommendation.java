/*
 * JPA entity for one automation recommendation: experiment id and group, the campaign used for
 * automation, a model auto-switch flag, an optional target quality and a precision and recall
 * pair. AutomationConfig owns it through a cascaded one-to-one. In turn it cascades to its
 * AutomationProbability, so saving or removing a recommendation saves or removes that too.
 */
package com.zallero.requester.model.automation;

import com.zallero.requester.model.Campaign;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

@Entity
public class AutomationRecommendation {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String experimentId;

    private String experimentGroup;

    /**
     * Many-to-one and lazily loaded, so several recommendations may point to the same campaign.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private Campaign automationCampaign;

    /**
     * Primitive, so it defaults to false when never set.
     */
    private boolean modelAutoSwitch;

    /**
     * Null when no target quality is set.
     */
    private Double targetQuality;

    /**
     * Cascade ALL: the probability is persisted and removed together with this recommendation.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private AutomationProbability automationProbability;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getExperimentId() {
        return experimentId;
    }

    public void setExperimentId(String experimentId) {
        this.experimentId = experimentId;
    }

    public String getExperimentGroup() {
        return experimentGroup;
    }

    public void setExperimentGroup(String experimentGroup) {
        this.experimentGroup = experimentGroup;
    }

    public Campaign getAutomationCampaign() {
        return automationCampaign;
    }

    public void setAutomationCampaign(Campaign automationCampaign) {
        this.automationCampaign = automationCampaign;
    }

    public boolean isModelAutoSwitch() {
        return modelAutoSwitch;
    }

    public void setModelAutoSwitch(boolean modelAutoSwitch) {
        this.modelAutoSwitch = modelAutoSwitch;
    }

    public Double getTargetQuality() {
        return targetQuality;
    }

    public void setTargetQuality(Double targetQuality) {
        this.targetQuality = targetQuality;
    }

    public AutomationProbability getAutomationProbability() {
        return automationProbability;
    }

    public void setAutomationProbability(AutomationProbability automationProbability) {
        this.automationProbability = automationProbability;
    }
}
