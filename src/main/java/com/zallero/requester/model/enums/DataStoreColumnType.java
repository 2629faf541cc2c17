/*
 * Types a data store column can take, from text to timestamp.
 */
package com.zallero.requester.model.enums;

public enum DataStoreColumnType {
    TEXT,
    INTEGER,
    DECIMAL,
    BOOLEAN,
    DATE,
    TIMESTAMP
}
