package com.zallero.requester.util;

/**
 * Splits a worker's answer value into its atomic values.
 */
public interface IAnswerSpliter {

    /**
     * @param value     the answer value, may be null
     * @param delimeter the multivalue delimiter of the answer
     * @return the atomic values, never null
     */
    String[] split(String value, String delimeter);
}
