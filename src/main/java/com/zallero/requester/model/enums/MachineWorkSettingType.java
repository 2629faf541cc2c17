/*
 * Machine work setting kinds: basic or scraper, nothing else.
 */
package com.zallero.requester.model.enums;

public enum MachineWorkSettingType {
    BASIC,
    SCRAPER
}
