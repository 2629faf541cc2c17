/*
 * Compiles rule text once as an MVEL expression and evaluates it for each pair of HITs. Each HIT
 * becomes a flat map of variables: its custom run attributes, formatted creation and expiration
 * times, the assignment count, and the optional due date, priority and input data values.
 */
package com.zallero.requester.service.task.impl;

import com.zallero.requester.dto.HitSortingDTO;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.mvel2.MVEL;

public class MvelComparator {
    private static final String CREATION_TIME = "creationTime";
    private static final String EXPIRATION_TIME = "expirationTime";
    private static final String MAX_ASSIGNMENTS = "maxAssignments";
    private static final String DATE_PATTERN = "MM-dd-yyyy HH:mm:ss";
    private static final String PRIORITY = "priority";
    private static final String DUE_DATE = "dueDate";
    private static final String FIRST_COMPARABLE_HIT_NAME = "first";
    private static final String SECOND_COMPARABLE_HIT_NAME = "second";

    private Serializable compiled;

    public MvelComparator(String content) {
        // Compilation happens only here, so invalid rule text fails when the comparator is built,
        // before any pair is compared.
        compiled = MVEL.compileExpression(content);
    }

    public int compare(HitSortingDTO key1, HitSortingDTO key2) throws RuntimeException {
        Map<String, Object> params = new HashMap<>(2);
        params.put(FIRST_COMPARABLE_HIT_NAME, getMvelParameters(key1));
        params.put(SECOND_COMPARABLE_HIT_NAME, getMvelParameters(key2));
        // The expression sees the two HITs as the variables first and second, and it must produce
        // an Integer, or this cast throws.
        return (Integer)MVEL.executeExpression(compiled, params);
    }

    static Map<String, Object> getMvelParameters(HitSortingDTO key) {
        Map<String, Object> result = new HashMap<>();
        // Keys are written in order: custom attributes first, then the fixed time, assignment and
        // priority keys, then input data. A later source overwrites any earlier key with the same
        // name.
        result.putAll(key.getCustomAttributes());
        // A new formatter is built on every call because SimpleDateFormat keeps mutable state.
        // Dates reach the expression as MM-dd-yyyy HH:mm:ss strings, not as Date objects.
        DateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
        result.put(CREATION_TIME, dateFormat.format(key.getCreationTime()));
        result.put(EXPIRATION_TIME, dateFormat.format(key.getExpirationTime()));
        result.put(MAX_ASSIGNMENTS, key.getAssignments());
        if (key.getDueDate() != null) {
            result.put(DUE_DATE, dateFormat.format(key.getDueDate()));
        }
        if (key.getPriority() != null) {
            result.put(PRIORITY, key.getPriority());
        }
        if (key.getInputData() != null) {
            result.putAll(key.getInputData());
        }
        return result;
    }
}
