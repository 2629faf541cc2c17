/*
 * Maps each importable entity kind to the message token shown for it on the UI. Constants are
 * looked up by the simple class name of the imported object, so each constant name must match that
 * class name exactly.
 */
package com.zallero.requester.export.xml.util;

/**
 * Enum is responsible for holding categories names with appropriate tokens to display on UI
 */
public enum  XmlImportCategories {
    Answer ("import.class.Answer"),
    AnswerType ("import.class.AnswerType"),
    BonusStrategy ("import.class.BonusStrategy"),
    BusinessRule ("import.class.BusinessRule"),
    BusinessRuleTemplate ("import.class.BusinessRuleTemplate"),
    Campaign ("import.class.Campaign"),
    CompositeWorkSetting ("import.class.CompositeWorkSetting"),
    CustomQualification ("import.class.CustomQualification"),
    /**
     * Qualification reuses the CustomQualification token, so both kinds display under the same
     * label.
     */
    Qualification ("import.class.CustomQualification"),
    MachineCampaignSource ("import.class.MachineCampaignSource"),
    MachineConfig ("import.class.MachineConfig"),
    MachineWorkSetting ("import.class.MachineWorkSetting"),
    QualificationPreset ("import.class.QualificationPreset"),
    Question ("import.class.Question"),
    Run ("import.class.Run"),
    TaskDisplayPriority ("import.class.TaskDisplayPriority"),
    Template ("import.class.Template"),
    WorkCategory ("import.class.WorkCategory"),
    WorkSetting ("import.class.WorkSetting"),
    FieldSchema ("import.class.FieldSchema");

    /**
     * Set once for each constant at construction.
     */
    private final String token;

    XmlImportCategories(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
