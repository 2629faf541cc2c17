/*
 * Holds the fields shared by the human, machine and composite work settings. Through
 * @MappedSuperclass these fields are mapped into each subclass's own table. Subclass clone methods
 * start by calling copyInto with a fresh instance, which fills these common fields and leaves the
 * id null, so persisting the copy inserts a new row. Each subclass then copies its own fields.
 * Soft deletion only flips the deleted flag, so the row stays in its table.
 */
package com.zallero.requester.model.usecase;

import com.zallero.requester.model.Chain;
import com.zallero.requester.model.ChainVersion;
import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.model.SoftDeletable;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

/**
 * Common part of the human, machine and composite work settings (use cases): a versioned chain
 * element that belongs to a work category and can be blank or softly deleted.
 */
@MappedSuperclass
public abstract class AbstractWorkSetting extends Chain implements SoftDeletable, IWorkSetting, XmlExportImportObject {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * copyInto gives each copy a new uuid string here. CompositeWorkSetting returns it as the use
     * case uuid that identifies it across packages.
     */
    private String publicId;

    private String name;

    @Column(columnDefinition = "LONGTEXT")
    private String description;

    @Enumerated(EnumType.STRING)
    private WorkSettingContentType contentType;

    @ManyToOne
    private WorkCategory category;

    /**
     * Starts true, so a new setting is enabled unless changed.
     */
    private boolean enabled = true;

    private boolean deleted;

    private Long iconId;

    @Embedded
    private ChainVersion version;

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

    public WorkSettingContentType getContentType() {
        return contentType;
    }

    public void setContentType(WorkSettingContentType contentType) {
        this.contentType = contentType;
    }

    /**
     * True only for the BLANK content type. A null content type counts as not blank.
     */
    public boolean isBlank() {
        return contentType == WorkSettingContentType.BLANK;
    }

    public WorkCategory getCategory() {
        return category;
    }

    public void setCategory(WorkCategory category) {
        this.category = category;
    }

    /**
     * Returns null when no category is set, instead of failing on a null category.
     */
    public String getCategoryName() {
        return category == null ? null : category.getName();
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
     * Sets only the flag, with the same effect as setDeleted(true). No row is removed.
     */
    public void deleteSoftly() {
        this.deleted = true;
    }

    public void undoSoftDeletion() {
        this.deleted = false;
    }

    @Override
    public Long getIconId() {
        return iconId;
    }

    public void setIconId(Long iconId) {
        this.iconId = iconId;
    }

    public ChainVersion getVersion() {
        return version;
    }

    public void setVersion(ChainVersion version) {
        this.version = version;
    }

    /**
     * Copies the fields of this setting into the given new instance; the copy gets no id, a new
     * public id and a new chain version.
     */
    protected <T extends AbstractWorkSetting> T copyInto(T copy) {
        // A random UUID gives the copy a public id distinct from the source, so the two keep
        // separate identities.
        copy.setPublicId(java.util.UUID.randomUUID().toString());
        copy.setName(name);
        copy.setDescription(description);
        copy.setContentType(contentType);
        // The category reference is shared, not copied, so the copy lands in the same category.
        copy.setCategory(category);
        copy.setEnabled(enabled);
        // The flag is copied as it is, so cloning a softly deleted setting gives a deleted copy.
        copy.setDeleted(deleted);
        copy.setIconId(iconId);
        // The copy gets a fresh ChainVersion, so it does not share the source's embedded version
        // object.
        copy.setVersion(new ChainVersion());
        return copy;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", publicId=" + publicId + ", name=" + name + "]";
    }
}
