/*
 * Pairs one exported object with an int hash; XmlObjectListWrapper keeps a list of these as the
 * root of the export file. Both fields are bound directly through field access, so the getters and
 * setters take no part in writing or reading the XML.
 */
package com.zallero.requester.export.xml.model;

import com.zallero.requester.model.AnswerType;
import com.zallero.requester.model.BonusStrategy;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.BusinessRuleTemplate;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.Chain;
import com.zallero.requester.model.CustomQualification;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.FieldSchema;
import com.zallero.requester.model.MachineCampaignSource;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.Qualification;
import com.zallero.requester.model.QualificationPreset;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.TaskDisplayPriority;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.project.Project;
import com.zallero.requester.model.usecase.CompositeWorkSetting;
import com.zallero.requester.model.usecase.MachineWorkSetting;
import com.zallero.requester.model.usecase.WorkCategory;
import com.zallero.requester.model.usecase.WorkSetting;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * One exported object of an export file, with the hash code it had when exported. The object is written with its
 * type (xsi:type), so every class that can stand at the top of an export is listed here.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({ Project.class, Run.class, Campaign.class, Question.class, AnswerType.class, BonusStrategy.class,
        BusinessRule.class, BusinessRuleTemplate.class, Chain.class, CustomQualification.class, Qualification.class,
        QualificationPreset.class, ExternalDataStore.class, FieldSchema.class, MachineCampaignSource.class,
        MachineConfig.class, TaskDisplayPriority.class, Template.class, CompositeWorkSetting.class,
        MachineWorkSetting.class, WorkCategory.class, WorkSetting.class })
public class XmlObjectContainer<T extends XmlExportImportObject> {

    // Written as a plain element; a file without it reads back as 0.
    private int hashCode;

    // Declaring the type as Object makes JAXB handle the field as Object and not as the erased
    // bound, an interface it cannot bind; the real class then comes from xsi:type and has to be
    // one of the @XmlSeeAlso classes, or it cannot be written or read back.
    @XmlElement(type = Object.class)
    private T object;

    public int getHashCode() {
        return hashCode;
    }

    public void setHashCode(int hashCode) {
        this.hashCode = hashCode;
    }

    public T getObject() {
        return object;
    }

    public void setObject(T object) {
        this.object = object;
    }
}
