/*
 * Treats two answers as matching when the shorter is a case-insensitive prefix of the longer, or a
 * substring of it if prefix checking is turned off. When either value is null or equals the
 * not-applicable marker, the parent's trimmed, case-insensitive comparison decides instead.
 */
package com.zallero.objective.model;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SubpartComparator extends StringComparator {

    public static final String NA = "n/a";

    private String naString = NA;

    private boolean startsWithCheckShouldBeUsed = true;

    public SubpartComparator() {
        super();
    }

    public SubpartComparator(final String naString) {
        this.naString = naString;
    }

    public SubpartComparator(final boolean startsWithCheckShouldBeUsed) {
        this.startsWithCheckShouldBeUsed = startsWithCheckShouldBeUsed;
    }

    public SubpartComparator(final String naString, final boolean startsWithCheckShouldBeUsed) {
        this.naString = naString;
        this.startsWithCheckShouldBeUsed = startsWithCheckShouldBeUsed;
    }

    @Override
    public int compare(String inputFormFieldName, String inputFormFieldValue1, String inputFormFieldValue2) {
        // Stays -1 unless a subpart check succeeds, so the subpart path returns only 0 or -1,
        // never a positive value.
        int result = -1;
        List<String> list = Lists.newArrayList(inputFormFieldValue1, inputFormFieldValue2);
        // The marker test uses exact equality, and it sends the pair to the parent's full-string
        // comparison, so "n/a" against "n/abc" returns a non-zero result even though it is a
        // prefix.
        if (list.contains(naString) || inputFormFieldValue1 == null || inputFormFieldValue2 == null) {
            result = super.compare(inputFormFieldName, inputFormFieldValue1, inputFormFieldValue2);
        } else {
            // The sort is by length, so for "ABCD" and "abc" the shorter one comes first
            // regardless of case.
            Collections.sort(list, (a, b) -> Integer.compare(a.length(), b.length()));
            // No trimming happens on this path, so " abc" is not a prefix of "abcd". When both
            // strings have the same length, they match only if they are equal ignoring case.
            if (startsWithCheckShouldBeUsed) {
                // after sorting, a prefix comes before the string that starts with it
                if (StringUtils.startsWithIgnoreCase(list.get(1), list.get(0))) {
                    result = 0;
                }
            } else {
                // In substring mode, "bc" matches "ABCD", which the prefix check would reject.
                if (StringUtils.containsIgnoreCase(list.get(1), list.get(0))) {
                    result = 0;
                }
            }
        }
        return result;
    }

}
