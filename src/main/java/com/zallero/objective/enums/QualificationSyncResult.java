/*
 * Maps two sync flags to one result. A whole-sync success wins over a partial one, whatever the
 * second flag says.
 */
package com.zallero.objective.enums;

/**
 * Possible results of the qualification synchronization.
 */
public enum QualificationSyncResult {
    WHOLE_SYNC,
    AT_LEAST_ONE,
    NOTHING;

    public static QualificationSyncResult getByFlags(boolean wholeSyncSuccess, boolean qualificationSynchronized) {
        if (wholeSyncSuccess) {
            return WHOLE_SYNC;
        } else if (qualificationSynchronized) {
            return AT_LEAST_ONE;
        }
        return NOTHING;
    }
}
