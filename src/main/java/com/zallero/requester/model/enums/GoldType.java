/*
 * Gold mixing modes: by block size or by percentage.
 */
package com.zallero.requester.model.enums;

public enum GoldType {
    BlockSize,
    Percentage
}
