package com.zallero.account.model.enums;

/**
 * The only constant reaches back from now and is listed in PREVIOUS.
 */
public enum TimeFilterEnum {
    LAST_30_DAYS;

    /**
     * Periods that end now and reach back into the past.
     */
    public static final TimeFilterEnum[] PREVIOUS = { LAST_30_DAYS };
}
