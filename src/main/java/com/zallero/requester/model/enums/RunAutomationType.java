/*
 * Automation kinds of a run: none or train.
 */
package com.zallero.requester.model.enums;

public enum RunAutomationType {
    NONE,
    TRAIN
}
