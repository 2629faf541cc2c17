/*
 * Defines the four constants APPLY, TUNE, SKIP and ERROR.
 */
package com.zallero.requester.service.automation.impl;

public enum CompareExperimentsResult {
    APPLY, TUNE, SKIP, ERROR
}
