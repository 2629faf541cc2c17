package com.zallero.requester.service.project;

/**
 * Referenced data store in package can be referred by its ID or by its name.
 */
public enum DataStoreReferenceType {
    /**
     * Both constants are listed in declaration order, so their ordinals are 0 and 1.
     */
    ID_REFERENCE, NAME_REFERENCE
}
