/*
 * Audited actions on a data store and its rows: create, modify, delete, insert.
 */
package com.zallero.requester.model.enums;

public enum ExternalDataStoreAuditAction {
    CREATE_DATASTORE,
    DELETE_DATASTORE,
    DELETE_ROW,
    INSERT_ROW,
    MODIFY_DATASTORE,
    MODIFY_ROW
}
