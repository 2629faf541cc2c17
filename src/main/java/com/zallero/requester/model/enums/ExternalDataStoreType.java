/*
 * Data store kinds: common or training set, nothing else.
 */
package com.zallero.requester.model.enums;

public enum ExternalDataStoreType {
    COMMON,
    TRAINING_SET
}
