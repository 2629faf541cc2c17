/*
 * Human work setting entity that adds configuration text, a template, a preview image, answers,
 * business rules, items and steps to the common fields. Its clone builds on
 * AbstractWorkSetting.copyInto. It shares the template, preview image and rule entities with the
 * source, but builds new item and step objects for the copy. Items point back to their setting,
 * and an item is deleted from the database once it is dropped from the set.
 */
package com.zallero.requester.model.usecase;

import com.zallero.requester.model.Answer;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Image;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.WorkSettingStep;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

/**
 * Human work setting (use case) of a question.
 */
@Entity
public class WorkSetting extends AbstractWorkSetting implements Cloneable {

    @Column(columnDefinition = "LONGTEXT")
    private String useCaseConfiguration;

    /**
     * A per-setting private flag, separate from the category's own private flag.
     */
    private boolean isPrivate;

    @ManyToOne(fetch = FetchType.LAZY)
    private Template template;

    /**
     * Persist and merge cascade to the preview image, so a new image is saved with the setting.
     * Removal does not cascade.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    private Image previewImage;

    /**
     * Answers are owned: every operation cascades, and the answer table carries the workSetting_id
     * join column.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "workSetting_id")
    private List<Answer> answers = new ArrayList<>();

    /**
     * Rules are shared between settings through the WorkSetting_BusinessRule join table. Nothing
     * cascades, so rules are neither saved nor removed with the setting.
     */
    @ManyToMany
    @JoinTable(name = "WorkSetting_BusinessRule")
    private Set<BusinessRule> businessRules = new HashSet<>();

    /**
     * Owned through WorkSettingItem.workSetting. orphanRemoval deletes an item's row once it
     * leaves this set, so replacing or clearing the set deletes the old items.
     */
    @OneToMany(mappedBy = "workSetting", cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<WorkSettingItem> items = new HashSet<>();

    /**
     * Steps are owned: all operations cascade, and the step table carries the workSetting_id join
     * column.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "workSetting_id")
    private List<WorkSettingStep> workSettingSteps = new ArrayList<>();

    public String getUseCaseConfiguration() {
        return useCaseConfiguration;
    }

    public void setUseCaseConfiguration(String useCaseConfiguration) {
        this.useCaseConfiguration = useCaseConfiguration;
    }

    /**
     * Named getIsPrivate so bean tools see a property called isPrivate, matching setIsPrivate.
     */
    public boolean getIsPrivate() {
        return isPrivate;
    }

    public void setIsPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public Template getTemplate() {
        return template;
    }

    public void setTemplate(Template template) {
        this.template = template;
    }

    public Image getPreviewImage() {
        return previewImage;
    }

    public void setPreviewImage(Image previewImage) {
        this.previewImage = previewImage;
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    public void setAnswers(List<Answer> answers) {
        this.answers = answers;
    }

    public Set<BusinessRule> getBusinessRules() {
        return businessRules;
    }

    public void setBusinessRules(Set<BusinessRule> businessRules) {
        this.businessRules = businessRules;
    }

    public Set<WorkSettingItem> getItems() {
        return items;
    }

    public void setItems(Set<WorkSettingItem> items) {
        this.items = items;
    }

    public List<WorkSettingStep> getWorkSettingSteps() {
        return workSettingSteps;
    }

    public void setWorkSettingSteps(List<WorkSettingStep> workSettingSteps) {
        this.workSettingSteps = workSettingSteps;
    }

    /**
     * A new, unsaved copy: same settings, template, preview and rules, copies of the items and
     * steps.
     */
    @Override
    public WorkSetting clone() {
        WorkSetting copy = copyInto(new WorkSetting());
        copy.setUseCaseConfiguration(useCaseConfiguration);
        copy.setIsPrivate(isPrivate);
        copy.setTemplate(template);
        copy.setPreviewImage(previewImage);
        // A new set holding the same rule entities, so the copy's set can change without touching
        // the source's set, while the rules themselves stay shared.
        copy.setBusinessRules(new HashSet<>(businessRules));
        for (WorkSettingItem item : items) {
            WorkSettingItem itemCopy = new WorkSettingItem();
            itemCopy.setType(item.getType());
            itemCopy.setValue(item.getValue());
            // Sets the owning back reference. Without it the copied item would be saved with no
            // setting, and the copy's items would not find it.
            itemCopy.setWorkSetting(copy);
            copy.getItems().add(itemCopy);
        }
        // Each step is rebuilt field by field with no id, so it becomes a new row under the copy's
        // join column.
        for (WorkSettingStep step : workSettingSteps) {
            WorkSettingStep stepCopy = new WorkSettingStep();
            stepCopy.setCampaignId(step.getCampaignId());
            stepCopy.setBusinessRule(step.getBusinessRule());
            stepCopy.setBlockSize(step.getBlockSize());
            stepCopy.setStepIndex(step.getStepIndex());
            stepCopy.setTags(step.getTags());
            copy.getWorkSettingSteps().add(stepCopy);
        }
        return copy;
    }
}
