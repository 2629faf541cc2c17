/*
 * check trims each value and the compare value, then passes them to the constant's matches; the
 * first match returns true. Each matches tries to parse both sides as BigDecimal. Only when both
 * parse does it compare them as numbers. Otherwise it compares them as strings: equals for EQ,
 * lexicographic compareTo for GE and LE.
 */
package com.zallero.dorsadex.model.workflow;

import java.math.BigDecimal;
import java.util.List;

/**
 * Operators of the value checks written into rule conditions. A check holds when any of the
 * field values satisfies it; numbers are compared as numbers, other values as text.
 */
public enum ValueCheckOperator {
    EQ {
        @Override
        protected boolean matches(String value, String compareValue) {
            BigDecimal left = toNumber(value);
            BigDecimal right = toNumber(compareValue);
            if (left != null && right != null) {
                // compareTo ignores scale, so "2.0" EQ "2" is true, where BigDecimal.equals would
                // say false. Exponent forms parse too, so "1E3" EQ "1000" holds.
                return left.compareTo(right) == 0;
            }
            // Reached when either side is not a number. "abc" against "2" compares as text and
            // fails.
            return compareValue.equals(value);
        }
    },
    GE {
        @Override
        protected boolean matches(String value, String compareValue) {
            BigDecimal left = toNumber(value);
            BigDecimal right = toNumber(compareValue);
            if (left != null && right != null) {
                return left.compareTo(right) >= 0;
            }
            // A lexicographic fallback. "b" GE "abc" is true, and "10" GE "9x" is false because
            // '1' sorts before '9'.
            return value.compareTo(compareValue) >= 0;
        }
    },
    LE {
        @Override
        protected boolean matches(String value, String compareValue) {
            BigDecimal left = toNumber(value);
            BigDecimal right = toNumber(compareValue);
            if (left != null && right != null) {
                return left.compareTo(right) <= 0;
            }
            return value.compareTo(compareValue) <= 0;
        }
    };

    protected abstract boolean matches(String value, String compareValue);

    public boolean check(List<String> values, String compareValue) {
        // A null list or null compare value never matches, and an empty list falls through to
        // false.
        if (values == null || compareValue == null) {
            return false;
        }
        for (String value : values) {
            // Null entries are skipped, and trimming lets " 5 " match "5".
            if (value != null && matches(value.trim(), compareValue.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null instead of throwing for text that is not a number, so callers can choose the
     * text comparison.
     */
    private static BigDecimal toNumber(String value) {
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
