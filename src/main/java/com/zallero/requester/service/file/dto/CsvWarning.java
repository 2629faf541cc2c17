package com.zallero.requester.service.file.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A CSV problem that does not stop the import, with the value it is about (for example the number of
 * empty lines or the reserved column names found).
 */
public class CsvWarning implements Serializable {
    private static final long serialVersionUID = 1L;

    public static enum WarningType {
        EMPTY_LINES,
        RESERVED_COLUMN_NAME;
    }

    private final WarningType type;

    /**
     * An Integer or an ArrayList of names, depending on the constructor; the type does not
     * restrict which one is used.
     */
    private final Serializable value;

    public CsvWarning(WarningType type, int value) {
        this.type = type;
        this.value = value;
    }

    public CsvWarning(WarningType type, List<String> value) {
        this.type = type;
        // Copied so that later changes to the caller's list do not reach the warning and the value
        // stays serializable; a null list throws.
        this.value = new ArrayList<>(value);
    }

    public WarningType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "CsvWarning [type=" + type + ", value=" + value + "]";
    }
}
