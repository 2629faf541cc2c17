package com.zallero.objective.model;

import java.math.BigDecimal;

/**
 * Compare string containing number.
 */
public class NumberComparator extends StringComparator {


    protected static final String CHARACTERS_TO_REMOVE = "[\\(\\) ,]";

    

    /**
     * Compare numbers skipping comma, spaces and opening and closing parenthesis.
     * Values that are not numbers are compared as strings.
     */
    public int compare(String inputFormFieldName, String inputFormFieldValue1, String inputFormFieldValue2) {

        // A null value becomes an empty string, which BigDecimal rejects, so the string comparison
        // is used instead.
        String aString = inputFormFieldValue1 != null ? inputFormFieldValue1.replaceAll(CHARACTERS_TO_REMOVE, "") : "";
        String bString = inputFormFieldValue2 != null ? inputFormFieldValue2.replaceAll(CHARACTERS_TO_REMOVE, "") : "";

        // With the characters removed, "(1,000)" becomes "1000"; the parentheses carry no sign,
        // and "1.0" and "1.00" compare equal.
        try {
            BigDecimal a = new BigDecimal(aString);
            BigDecimal b = new BigDecimal(bString);
            return a.compareTo(b);
        }
        catch (Exception e) {
            return aString.compareTo(bString);
        }
    }

}
