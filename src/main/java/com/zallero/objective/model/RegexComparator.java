/*
 * Compares two answers by matching both against a regex and then comparing chosen capture groups
 * with the parent string comparison. If no regex was given to a constructor, compare reads a
 * predefined regex name from the properties passed to initialize. It falls back to URL_DOMAIN when
 * the name is absent or unknown. A null answer skips the regex and goes straight to the parent
 * comparison.
 */
package com.zallero.objective.model;

import com.zallero.requester.util.AnswerUtils;
import com.google.common.base.Enums;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compare string using regular expression. String is equal if regular expression return the
 * same coincidences.
 */
public class RegexComparator extends StringComparator {


    public static final String NEW_URL_DOMAIN_REGEX = "(?i)^(http(s)?:\\/\\/)?(www.)?(([\\da-z_\\.-]+)\\.([a-z\\.]{2,6}))(:\\d+)?([^\\?#]*)?(.*)\\/?$";
    public static final String DATASTORE_URL_REGEX = "^(http[s]?|ftp|ssh)://(([\\da-z_\\.@:-]+)\\.([a-z\\.]{2,6}))(:\\d+)?([^\\?#]*)?(\\?[^#]*)?(#.*)?$";

    /**
     * Predefined regular expressions together with the groups to compare.
     */
    public static enum PredefinedRegex {

        /**
         * URL regex comparing the domain group.
         */
        URL_DOMAIN(
            NEW_URL_DOMAIN_REGEX, 
            4),

        /**
         * Same as URL_DOMAIN plus paths.
         */
        URL_DOMAIN_PATH(
            NEW_URL_DOMAIN_REGEX, 
            4, 8);

        private final String regex;
        private final int[] groups;

        PredefinedRegex(String regex, int... groups) {
            this.regex = regex;
            this.groups = groups;
        }

        public String getRegex() {
            return regex;
        }

        public int[] getGroups() {
            return groups;
        }
    }

    private Map<String, Object> properties;

    private String regex;
    /**
     * Group 0 is the whole match.
     */
    private int[] groups = new int[] { 0 };

    public RegexComparator() {
    }

    public RegexComparator(String regex) {
        this.regex = regex;
    }

    public RegexComparator(String regex, int... groups) {
        this.regex = regex;
        // An empty groups list keeps the default of whole-match comparison.
        if (groups.length > 0) {
            this.groups = groups;
        }
    }

    public void initialize(Map<String, Object> properties) {
        this.properties = properties;
        super.initialize(properties);
    }

    /**
     * Compare all strings defined by regular expression being equal non equals.
     */
    public int compare(String inputFormFieldName, String inputFormFieldValue1, String inputFormFieldValue2) {

        int result;

        String regexp = regex;
        int[] groups = this.groups;

        if (regexp == null) {
            // properties is only set by initialize, so without a constructor regex, initialize
            // must run first.
            Object object = properties.get("COMPARATOR_INFO" + AnswerUtils.extractAnswerCode(inputFormFieldName));
            if (object != null) {
                // Guava's getIfPresent yields an absent value for an unknown name, and or then
                // substitutes URL_DOMAIN.
                PredefinedRegex predefinedRegex = Enums.getIfPresent(PredefinedRegex.class, object.toString()).or(
                    PredefinedRegex.URL_DOMAIN);
                regexp = predefinedRegex.getRegex();
                groups = predefinedRegex.getGroups();
            }
            else {
                // Only the regex is replaced here; groups keep this comparator's own value, which
                // defaults to the whole match.
                regexp = PredefinedRegex.URL_DOMAIN.getRegex();
            }
        }

        // The pattern is compiled again on every call; a null value uses the plain string comparison.
        if (inputFormFieldValue1 == null || inputFormFieldValue2 == null) {
            return super.compare(inputFormFieldName, inputFormFieldValue1, inputFormFieldValue2);
        }
        Pattern pattern = Pattern.compile(regexp);
        Matcher matcher1 = pattern.matcher(inputFormFieldValue1);
        Matcher matcher2 = pattern.matcher(inputFormFieldValue2);
        boolean find1 = matcher1.find();
        boolean find2 = matcher2.find();

        if (find1 || find2) {
            // False orders before true, so if only the first value matches the result is 1, and if
            // only the second matches it is -1; if both match it is 0 and the groups decide.
            result = Boolean.valueOf(find1).compareTo(find2);
            // Stops at the first group that differs, so earlier groups take precedence.
            for (int i = 0; result == 0 && i < groups.length; i++) {
                int group = groups[i];
                // A group number beyond the pattern's group count falls back to comparing the
                // whole input.
                String srt1 = group > matcher1.groupCount() ? inputFormFieldValue1 : matcher1.group(group);
                String srt2 = group > matcher2.groupCount() ? inputFormFieldValue2 : matcher2.group(group);
                result = super.compare(inputFormFieldName, srt1, srt2);
            }
        }
        else {
            result = super.compare(inputFormFieldName, inputFormFieldValue1, inputFormFieldValue2);
        }

        return result;
    }
}
