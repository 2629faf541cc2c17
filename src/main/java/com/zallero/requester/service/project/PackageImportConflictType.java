package com.zallero.requester.service.project;

/**
 * Package import conflict types.
 *
 */
public enum PackageImportConflictType {
    /**
     * Existing and imported projects can refer to data stores with same name.
     */
    DATASTORE,
    /**
     * Included machine step.
     */
    INCLUDED_CONFIG;
}
