/*
 * Persistent typed parameter of a human work setting: a QuestionParamType plus a long text value,
 * linked to its owning WorkSetting. The workSetting field owns the link, so it has to be set for
 * the item to be saved under that setting, as WorkSetting.clone does.
 */
package com.zallero.requester.model.usecase;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class WorkSettingItem {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Stored by constant name, so renaming a QuestionParamType constant leaves old rows unmatched.
     */
    @Enumerated(EnumType.STRING)
    private QuestionParamType type;

    @Column(columnDefinition = "LONGTEXT")
    private String value;

    @ManyToOne(fetch = FetchType.LAZY)
    private WorkSetting workSetting;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public QuestionParamType getType() {
        return type;
    }

    public void setType(QuestionParamType type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public WorkSetting getWorkSetting() {
        return workSetting;
    }

    public void setWorkSetting(WorkSetting workSetting) {
        this.workSetting = workSetting;
    }
}
