/*
 * Sources of machine configs; BUNDLE is the only constant.
 */
package com.zallero.requester.model.machine;

public enum MachineConfigSourceType {
    BUNDLE
}
