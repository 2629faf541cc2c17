/*
 * Hit view history states; ACTIVE is the only constant.
 */
package com.zallero.requester.model.enums;

public enum AwsHitViewHistoryStatus {
    ACTIVE
}
