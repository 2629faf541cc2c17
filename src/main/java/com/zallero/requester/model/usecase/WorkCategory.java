/*
 * Persistent category that groups human, machine and composite work settings, and is exported and
 * imported as XML. Each of the three setting sets is the inverse side of a setting's category
 * link, and all three are left out of the XML, so exporting a category does not carry its
 * settings. Enabled and deleted are plain flags. The automation and deleted flags are among the
 * properties criteria reach through CompositeWorkSettingMeta paths such as category.automation.
 */
package com.zallero.requester.model.usecase;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.model.SoftDeletable;
import com.zallero.requester.model.enums.ExecutingTypeEnum;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.xml.bind.annotation.XmlTransient;

@Entity
public class WorkCategory implements SoftDeletable, XmlExportImportObject {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String publicId;

    private String name;

    @Column(columnDefinition = "LONGTEXT")
    private String description;

    /**
     * Stored by constant name, so renaming an ExecutingTypeEnum constant would leave existing rows
     * unmatched.
     */
    @Enumerated(EnumType.STRING)
    private ExecutingTypeEnum executingType;

    /**
     * The column name is quoted with backticks because private is a reserved SQL word. The field
     * takes another name because private is also a Java keyword.
     */
    @Column(name = "`private`")
    private boolean privateCategory;

    /**
     * Read by criteria through the category.automation path.
     */
    private boolean automation;

    /**
     * Starts true, so a new category is enabled by default.
     */
    private boolean enabled = true;

    private boolean deleted;

    /**
     * Inverse side, owned by each setting's category field. Adding to this set alone changes
     * nothing in the database; set the setting's category instead.
     */
    @OneToMany(mappedBy = "category")
    private Set<WorkSetting> workSettings = new HashSet<>();

    @OneToMany(mappedBy = "category")
    private Set<MachineWorkSetting> machineWorkSettings = new HashSet<>();

    @OneToMany(mappedBy = "category")
    private Set<CompositeWorkSetting> compositeWorkSettings = new HashSet<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPublicId() {
        return publicId;
    }

    public void setPublicId(String publicId) {
        this.publicId = publicId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ExecutingTypeEnum getExecutingType() {
        return executingType;
    }

    public void setExecutingType(ExecutingTypeEnum executingType) {
        this.executingType = executingType;
    }

    public boolean isPrivate() {
        return privateCategory;
    }

    public void setPrivate(boolean privateCategory) {
        this.privateCategory = privateCategory;
    }

    public boolean isAutomation() {
        return automation;
    }

    public void setAutomation(boolean automation) {
        this.automation = automation;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Sets only the flag; the row and the settings that point to it stay in place.
     */
    public void deleteSoftly() {
        this.deleted = true;
    }

    public void undoSoftDeletion() {
        this.deleted = false;
    }

    /**
     * Left out of XML because each setting refers back to its category, and marshalling the set
     * would form a cycle.
     */
    @XmlTransient
    public Set<WorkSetting> getWorkSettings() {
        return workSettings;
    }

    public void setWorkSettings(Set<WorkSetting> workSettings) {
        this.workSettings = workSettings;
    }

    @XmlTransient
    public Set<MachineWorkSetting> getMachineWorkSettings() {
        return machineWorkSettings;
    }

    public void setMachineWorkSettings(Set<MachineWorkSetting> machineWorkSettings) {
        this.machineWorkSettings = machineWorkSettings;
    }

    @XmlTransient
    public Set<CompositeWorkSetting> getCompositeWorkSettings() {
        return compositeWorkSettings;
    }

    public void setCompositeWorkSettings(Set<CompositeWorkSetting> compositeWorkSettings) {
        this.compositeWorkSettings = compositeWorkSettings;
    }

    @Override
    public String toString() {
        return "WorkCategory[id=" + id + ", publicId=" + publicId + ", name=" + name + "]";
    }
}
