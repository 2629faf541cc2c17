/*
 * Field separators for delimited files, each with the separator string getSeparator returns.
 */
package com.zallero.requester.model.enums;

public enum FileSeparatorEnum {
    COMMA(","),
    SEMICOLON(";"),
    TAB("\t"),
    PIPE("|");

    private final String separator;

    FileSeparatorEnum(String separator) {
        this.separator = separator;
    }

    public String getSeparator() {
        return separator;
    }

    /**
     * Exact lookup by separator text; null, a longer string such as ", " or an unknown one such as
     * ":" gives null instead of throwing.
     */
    public static FileSeparatorEnum toEnumBySeparator(String separator) {
        if (separator == null) {
            return null;
        }
        for (FileSeparatorEnum value : values()) {
            if (value.separator.equals(separator)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Wraps the char as a one-character string, so '\t' finds TAB.
     */
    public static FileSeparatorEnum toEnumBySeparator(char separator) {
        return toEnumBySeparator(String.valueOf(separator));
    }
}
