/*
 * Describes a machine config in a conflict by id, name, version uuid and last-modified time, each
 * changeable through a setter. Identity covers id, name and version uuid only, so two infos that
 * differ only in lastModified are equal and hash alike.
 */
package com.zallero.requester.service.project.dto;

import java.util.Date;
import java.util.Objects;

import com.zallero.requester.service.project.IConflictInfo;

/**
 * An included machine config taking part in an import conflict: id, name and its version.
 */
public class MachineConfigConflictInfo implements IConflictInfo {

    private Long id;
    private String name;
    private String versionUuid;
    /**
     * Carried for display or comparison by callers but kept out of equals, hashCode and toString.
     */
    private Date lastModified;

    public MachineConfigConflictInfo(Long id, String name, String versionUuid, Date lastModified) {
        this.id = id;
        this.name = name;
        this.versionUuid = versionUuid;
        this.lastModified = lastModified;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getVersionUuid() {
        return versionUuid;
    }

    public void setVersionUuid(String versionUuid) {
        this.versionUuid = versionUuid;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MachineConfigConflictInfo that = (MachineConfigConflictInfo) o;
        // lastModified is left out: infos with equal id, name and versionUuid are equal whatever
        // their dates, and hashCode uses the same three fields so equal objects hash alike.
        return Objects.equals(id, that.id) && Objects.equals(name, that.name)
                && Objects.equals(versionUuid, that.versionUuid);
    }

    @Override
    public int hashCode() {
        // Any field may be null, since Objects.hash accepts null values.
        return Objects.hash(id, name, versionUuid);
    }

    @Override
    public String toString() {
        return "MachineConfigConflictInfo [id=" + id + ", name=" + name + ", versionUuid=" + versionUuid + "]";
    }
}
