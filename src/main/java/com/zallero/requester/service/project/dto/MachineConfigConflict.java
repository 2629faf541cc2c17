/*
 * Pairs an existing and a packaged machine config conflict info with a resolution and reports the
 * INCLUDED_CONFIG type. Unlike DataStoreConflict, it carries no column lists and
 * isStructureConflict returns false for every instance. Equality and hashing cover the two infos
 * and the resolution. Both infos must be non-null, or equals, hashCode and toString throw
 * NullPointerException.
 */
package com.zallero.requester.service.project.dto;

import com.zallero.requester.service.project.IPackageImportConflict;
import com.zallero.requester.service.project.PackageImportConflictType;

/**
 * Conflict between an existing and a packaged included machine config.
 *
 */
public class MachineConfigConflict implements IPackageImportConflict<MachineConfigConflictInfo> {

    private static final String CONFLICT_TYPE_DESCRIPTION = "included machine step";
    
    private MachineConfigConflictInfo existingObject;
    private MachineConfigConflictInfo packagedObject;
    private PackageImportConflictResolution resolution;
    
    /**
     * Stores the arguments as given, with no null checks.
     */
    public MachineConfigConflict(MachineConfigConflictInfo existingObject, MachineConfigConflictInfo packagedObject, PackageImportConflictResolution resolution) {
        this.existingObject = existingObject;
        this.packagedObject = packagedObject;
        this.resolution = resolution;
    }
    
    @Override
    public MachineConfigConflictInfo getExistingObject() {
        return existingObject;
    }

    @Override
    public void setExistingObject(MachineConfigConflictInfo existingObject) {
        this.existingObject = existingObject;
    }

    @Override
    public MachineConfigConflictInfo getPackagedObject() {
        return packagedObject;
    }

    @Override
    public void setPackagedObject(MachineConfigConflictInfo packagedObject) {
        this.packagedObject = packagedObject;
    }

    @Override
    public PackageImportConflictResolution getResolution() {
        return resolution;
    }

    @Override
    public void setResolution(PackageImportConflictResolution resolution) {
        this.resolution = resolution;
    }

    @Override
    public PackageImportConflictType getPackageImportConflictType() {
        return PackageImportConflictType.INCLUDED_CONFIG;
    }

    @Override
    public String getConflictTypeDescription() {
        return CONFLICT_TYPE_DESCRIPTION;
    }
    
    /**
     * Callers branching on isStructureConflict therefore always take the name-conflict path for
     * this type.
     */
    @Override
    public boolean isStructureConflict() {
        // always name conflict
        return false;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MachineConfigConflict that = (MachineConfigConflict) o;

        if (!existingObject.equals(that.existingObject)) {
            return false;
        }
        if (!packagedObject.equals(that.packagedObject)) {
            return false;
        }
        // Resolution is compared by reference, while hashCode uses its hashCode and treats null as
        // 0.
        return resolution == that.resolution;

    }

    @Override
    public int hashCode() {
        int result = existingObject.hashCode();
        result = 31 * result + packagedObject.hashCode();
        result = 31 * result + (resolution != null ? resolution.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints the names of both infos rather than the infos themselves.
        return "MachineConfigConflict [existingObject=" + existingObject.getName() + ", packagedObject="
                + packagedObject.getName() + ", resolution=" + resolution + "]";
    }
    
}
