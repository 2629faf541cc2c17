package com.zallero.requester.service.project;

import com.zallero.requester.service.project.dto.PackageImportConflictResolution;

/**
 * Covers conflicts between existing and packaged objects during import.
 */
public interface IPackageImportConflict<T extends IConflictInfo> {

    /**
     * The object already present in the target.
     */
    T getExistingObject();

    void setExistingObject(T existingObject);

    /**
     * The object from the package that clashes with the existing one.
     */
    T getPackagedObject();

    void setPackagedObject(T packagedObject);

    PackageImportConflictResolution getResolution();

    void setResolution(PackageImportConflictResolution resolution);

    /**
     * Each implementation returns a fixed type, so callers can branch without checking the class.
     */
    PackageImportConflictType getPackageImportConflictType();

    /**
     * True if the conflicting objects differ in structure, not only in name.
     */
    boolean isStructureConflict();

    /**
     * Here we should describe entity name that we got conflict with.
     */
    String getConflictTypeDescription();
}
