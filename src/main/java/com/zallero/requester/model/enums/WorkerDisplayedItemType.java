/*
 * Items shown to a worker: FAQ or instruction.
 */
package com.zallero.requester.model.enums;

public enum WorkerDisplayedItemType {
    FAQ,
    INSTRUCTION
}
