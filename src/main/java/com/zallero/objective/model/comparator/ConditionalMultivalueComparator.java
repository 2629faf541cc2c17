/*
 * Checks answers against an expected value that may hold simple conditions. Values joined by the
 * disjunction operator match if any one matches, and values joined by the conjunction operator go
 * through the parent's ordinary comparison. A mix is read as OR-separated groups of AND-joined
 * values. compareWithOperators picks the mode from which operators the expected value contains.
 * The operators can be changed by constructor or through initialize.
 */
package com.zallero.objective.model.comparator;

import com.zallero.requester.util.IAnswerSpliter;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ConditionalMultivalueComparator extends MultivalueComparator {
    private static final String DEFAULT_DISJUNCTION_OPERATOR = "|";
    private static final String DEFAULT_CONJUNCTION_OPERATOR = "&";
    private static final String DISJUNCTION_OPERATOR_PROPERTY = "disjunctionOperator";
    private static final String CONJUNCTION_OPERATOR_PROPERTY = "conjunctionOperator";


    protected String disjunctionOperator = DEFAULT_DISJUNCTION_OPERATOR;
    protected String conjunctionOperator = DEFAULT_CONJUNCTION_OPERATOR;


    public ConditionalMultivalueComparator() {
        super();
    }

    public ConditionalMultivalueComparator(String separator) {
        super(separator);
    }

    /**
     * Only the operators are set here, and the remaining state comes from the parent's no-argument
     * constructor.
     */
    public ConditionalMultivalueComparator(String conjunctionOperator, String disjunctionOperator) {
        this.conjunctionOperator = conjunctionOperator;
        this.disjunctionOperator = disjunctionOperator;
    }

    public ConditionalMultivalueComparator(final String separator, String conjunctionOperator, String disjunctionOperator, IAnswerSpliter spliter) {
        super(separator, spliter);
        this.conjunctionOperator = conjunctionOperator;
        this.disjunctionOperator = disjunctionOperator;
    }

    public ConditionalMultivalueComparator(String separator, boolean ignoreCase) {
        super(separator, ignoreCase);
    }

    public ConditionalMultivalueComparator(String separator, boolean ignoreCase, boolean trimValues) {
        super(separator, ignoreCase, trimValues);
    }

    @Override
    public void initialize(Map<String, Object> properties) {
        super.initialize(properties);
        // Properties are read after the parent's initialize. A missing key keeps the current
        // operator, and a non-String value throws ClassCastException.
        Object conjunctionOperatorProperty = properties.get(CONJUNCTION_OPERATOR_PROPERTY);
        if (conjunctionOperatorProperty != null) {
            conjunctionOperator = (String)conjunctionOperatorProperty;
        }
        Object disjunctionOperatorProperty = properties.get(DISJUNCTION_OPERATOR_PROPERTY);
        if (disjunctionOperatorProperty != null) {
            disjunctionOperator = (String)disjunctionOperatorProperty;
        }
    }

    @Override
    public int compare(String inputFormFieldName, String expectedValue, String resultValue) {
        // A null on either side never matches, while two blank values match before any splitting.
        // For example, "" against "  " gives 0.
        if (expectedValue == null || resultValue == null) {
            return 1;
        } else if (StringUtils.isBlank(expectedValue) && StringUtils.isBlank(resultValue)) {
            return 0;
        } else {
            // The result is split by the separator, while the expected value is split later by
            // whichever operator it contains.
            List<String> values = tokenizeValues(spliter, resultValue, separator);
            String[] resultValues = values.toArray(new String[values.size()]);
            return compareWithOperators(spliter, expectedValue, resultValues);
        }
    }
    
    /**
     * This form takes answers that are already split. Unlike the single-string form, it has no
     * shortcut for blank values, and each array element is passed on as one answer.
     */
    public int compare(String inputFormFieldName, String expectedValue, String ... workerAnswers) {
        if (expectedValue == null || workerAnswers == null) {
            return 1;
        } else {
            String[] resultValues = workerAnswers;
            return compareWithOperators(spliter, expectedValue, resultValues);
        }
    }

    protected int compareWithOperators(IAnswerSpliter spliter, String expectedValue, String[] resultValues) {
        int result;
        // The mixed case is checked first, so AND binds tighter than OR. For example, "a&b|c"
        // splits into the groups a,b and c.
        if (expectedValue.contains(disjunctionOperator) && expectedValue.contains(conjunctionOperator)) {
            result = compareComplexCondition(spliter, expectedValue, resultValues);
        } else if (expectedValue.contains(disjunctionOperator)) {
            List<String> expectedValues = tokenizeValues(spliter, expectedValue, disjunctionOperator);
            result = compareDisjunction(expectedValues, resultValues);
        } else if (expectedValue.contains(conjunctionOperator)) {
            List<String> expectedValues = tokenizeValues(spliter, expectedValue, conjunctionOperator);
            result = compareConjunction(expectedValues, resultValues);
        } else {
            // When neither operator is present, the expected value is split by the separator and
            // compared as an ordinary multi-value answer.
            List<String> expectedValues = tokenizeValues(spliter, expectedValue, super.separator);
            result = compareOrdinary(expectedValues, resultValues);
        }
        return result;
    }


    protected int compareDisjunction(List<String> expectedValues, String[] resultValues) {
        List<String> expectedValuesList = normalizeValues(expectedValues);
        List<String> resultValuesList = normalizeValues(resultValues);

        // Returns 0 when any expected value matches any answer, and 1 otherwise.
        if (containsAtLeastOneValue(expectedValuesList, resultValuesList)) {
            return 0;
        }
        return 1;
    }

    protected boolean containsAtLeastOneValue(List<String> generalValueList, List<String> valuesInSearch) {
        for (String value : valuesInSearch) {
            for (String generalValue : generalValueList) {
                // Stops at the first pair that valueComparator reports as 0. If either list is
                // empty, the result is false.
                if (valueComparator.compare("", generalValue, value) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    protected int compareComplexCondition(IAnswerSpliter spliter, String expectedValue, String[] resultValues) {
        // Splitting by the disjunction operator gives the groups, and each group is then split by
        // the conjunction operator.
        List<String> conjunctionGroups = normalizeValues(tokenizeValues(spliter, expectedValue, disjunctionOperator));
        List<String> resultValuesList = normalizeValues(resultValues);

        for (String conjunctionGroup : conjunctionGroups) {
            List<String> conjunctionValues = normalizeValues(tokenizeValues(spliter, conjunctionGroup, conjunctionOperator));
            // The first group that hasAllValues accepts returns 0. If none is accepted, the result
            // is 1.
            if (hasAllValues(resultValuesList, conjunctionValues)) {
                return 0;
            }
        }
        return 1;
    }

    /**
     * Conjunction has no logic of its own, so its result comes from the parent's compareOrdinary.
     */
    protected int compareConjunction(List<String> expectedValues, String[] resultValues) {
        return compareOrdinary(expectedValues, resultValues);
    }

    @Override
    public String getSeparator() {
        // The getter and setter read and write the parent's separator field directly.
        return separator;
    }

    @Override
    public void setSeparator(String separator) {
        this.separator = separator;
    }
}
