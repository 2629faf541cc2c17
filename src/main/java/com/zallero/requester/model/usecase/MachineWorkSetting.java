/*
 * Machine work setting entity that adds a machine type, a template and a list of owned answers to
 * the common fields. Its clone builds on AbstractWorkSetting.copyInto. It then keeps the same
 * template reference but makes separate copies of the answers, so the copy persists its own answer
 * rows.
 */
package com.zallero.requester.model.usecase;

import com.zallero.requester.model.Answer;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.enums.MachineWorkSettingType;
import com.zallero.requester.util.AnswerUtils;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

/**
 * Machine (bot) work setting (use case) of a machine configuration.
 */
@Entity
public class MachineWorkSetting extends AbstractWorkSetting implements Cloneable {

    @Enumerated(EnumType.STRING)
    private MachineWorkSettingType machineWorkSettingType;

    @ManyToOne(fetch = FetchType.LAZY)
    private Template template;

    /**
     * Answers are owned by the setting: every operation cascades to them, and the answer table
     * carries the machineWorkSetting_id join column.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "machineWorkSetting_id")
    private List<Answer> answers = new ArrayList<>();

    public MachineWorkSettingType getMachineWorkSettingType() {
        return machineWorkSettingType;
    }

    public void setMachineWorkSettingType(MachineWorkSettingType machineWorkSettingType) {
        this.machineWorkSettingType = machineWorkSettingType;
    }

    public Template getTemplate() {
        return template;
    }

    public void setTemplate(Template template) {
        this.template = template;
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    public void setAnswers(List<Answer> answers) {
        this.answers = answers;
    }

    /**
     * A new, unsaved copy: same settings and template, copies of the answers.
     */
    @Override
    public MachineWorkSetting clone() {
        MachineWorkSetting copy = copyInto(new MachineWorkSetting());
        copy.setMachineWorkSettingType(machineWorkSettingType);
        // The template is shared with the source rather than copied.
        copy.setTemplate(template);
        // Each answer is cloned into the copy's list. An empty source list gives a copy with no
        // answers.
        for (Answer answer : answers) {
            copy.getAnswers().add(answer.clone());
        }
        // Follows the loop, so it receives the complete list of copied answers.
        AnswerUtils.restoreParentRelationship(copy.getAnswers());
        return copy;
    }
}
