/*
 * Compares multi-value address answers, using "|" as the separator between values and relying on
 * MultivalueComparator for the rest.
 */
package com.zallero.objective.model.comparator;

import java.util.Map;

public class AddressComparator extends MultivalueComparator {
    private static final String ADDRESS_SEPARATOR = "|";

    /**
     * The method body is empty, so properties are not passed to the parent.
     */
    @Override
    public void initialize(Map<String, Object> properties) {

    }

    @Override
    public int compare(String inputFormFieldName, final String inputFormFieldValue1, final String inputFormFieldValue2) {
        // The separator is reset on every call, replacing any value set earlier.
        super.setSeparator(ADDRESS_SEPARATOR);
        return super.compare(inputFormFieldName, inputFormFieldValue1, inputFormFieldValue2);
    }
}
