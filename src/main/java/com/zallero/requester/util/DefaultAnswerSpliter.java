package com.zallero.requester.util;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Splits a value on the whole delimiter; empty parts are dropped.
 */
public class DefaultAnswerSpliter implements IAnswerSpliter {

    @Override
    public String[] split(String value, String delimeter) {
        if (value == null) {
            return ArrayUtils.EMPTY_STRING_ARRAY;
        }
        // With an empty delimiter, the whole value is one atomic value.
        if (StringUtils.isEmpty(delimeter)) {
            return new String[] { value };
        }
        // Adjacent delimiters give no empty parts, e.g. "a;;b" with ";" gives ["a", "b"].
        return StringUtils.splitByWholeSeparator(value, delimeter);
    }
}
