/*
 * Currencies, each with the ISO 4217 code getIsoCode returns; only USD exists.
 */
package com.zallero.requester.model.enums;

public enum CurrencyEnum {
    USD("USD");

    private final String isoCode;

    CurrencyEnum(String isoCode) {
        this.isoCode = isoCode;
    }

    public String getIsoCode() {
        return isoCode;
    }
}
