package com.zallero.requester.util;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for the items of task questions.
 */
public final class AwsHitQuestionUtils {

    private static final String ORDER_SEPARATOR = "_";

    private AwsHitQuestionUtils() {
    }

    /**
     * Form field names of a question item carry the id of their data item as prefix ("12_price"), but a name may
     * also come without it. Returns the spellings under which the item of the given data item can be found: the
     * name as given, the name with the data item prefix and the name without it.
     *
     * @param formInputName the form field name of the item
     * @param itemId the id of the data item of the question
     * @return the names, the given one first; empty for a blank name
     */
    public static Set<String> getNormalizedNames(String formInputName, Long itemId) {
        Set<String> result = new LinkedHashSet<>();
        if (StringUtils.isBlank(formInputName)) {
            return result;
        }
        result.add(formInputName);
        // Without an id only the given name is returned.
        if (itemId == null) {
            return result;
        }
        String prefix = itemId + ORDER_SEPARATOR;
        // With id 12, "12_price" gives "12_price" and "price"; "price" gives "price" and
        // "12_price".
        if (formInputName.startsWith(prefix)) {
            String unprefixed = formInputName.substring(prefix.length());
            // A name that is only the prefix, such as "12_", adds no empty spelling.
            if (!unprefixed.isEmpty()) {
                result.add(unprefixed);
            }
        } else {
            result.add(prefix + formInputName);
        }
        return result;
    }
}
