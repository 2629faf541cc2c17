/*
 * Campaign kinds: composite or single, with no third kind.
 */
package com.zallero.requester.model.enums;

public enum CampaignType {
    COMPOSITE,
    SINGLE
}
