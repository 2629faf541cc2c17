/*
 * Compares two multi-value answers as unordered sets of tokens. compare splits each raw string
 * with the configured spliter and separator, normalizeValues trims and lowercases the tokens
 * according to the flags, and compareOrdinary accepts the pair only when both token counts are
 * equal and each token of either side is found on the other by valueComparator. initialize
 * overrides only the settings present in its map. The result is 0 for a match and 1 otherwise,
 * never negative, so it signals equality rather than an order.
 */
package com.zallero.objective.model.comparator;

import com.zallero.objective.IAnswerComparator;
import com.zallero.objective.model.BaseAnswerComparator;
import com.zallero.objective.model.StringComparator;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.requester.util.DefaultAnswerSpliter;
import com.zallero.requester.util.IAnswerSpliter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MultivalueComparator extends BaseAnswerComparator implements
		IAnswerComparator {

	/**
	 * Used when no separator is given; the constructors that take one replace it, and initialize
	 * replaces it only when the map has a separator entry.
	 */
	protected static final String DEFAULT_SEPARATOR = "|";

	protected static final String SEPARATOR_PROPERTY = "separator";

	protected static final String TRIM_VALUES_PROPERTY = "trimValues";

	protected static final String IGNORE_CASE_PROPERTY = "ignoreCase";

	protected String separator = DEFAULT_SEPARATOR;

	protected boolean trimValues = true;

	protected boolean ignoreCase = true;

	/**
	 * Decides whether two single normalized tokens match; a call returning 0 counts as a match,
	 * and setValueComparator can swap it.
	 */
	protected IAnswerComparator valueComparator = new StringComparator();

	protected IAnswerSpliter spliter = new DefaultAnswerSpliter();

	public MultivalueComparator() {
	}

	public MultivalueComparator(String separator) {
		this.separator = separator;
	}

	public MultivalueComparator(String separator, IAnswerSpliter spliter) {
		this(separator);
		this.spliter = spliter;
	}

	public MultivalueComparator(String separator, boolean ignoreCase) {
		this(separator);
		this.ignoreCase = ignoreCase;
	}

	/**
	 * Takes ignoreCase before trimValues, the reverse of the field order, and sets all three
	 * fields itself rather than chaining to another constructor.
	 */
	public MultivalueComparator(String separator, boolean ignoreCase,
			boolean trimValues) {
		this.separator = separator;
		this.trimValues = trimValues;
		this.ignoreCase = ignoreCase;
	}

	@Override
	public void initialize(Map<String, Object> properties) {
		// Each property present must be a String, since it is cast; for the two flags only a
		// case-insensitive "true" turns them on, and any other text such as "yes" turns them off.
		Object separatorProperty = properties.get(SEPARATOR_PROPERTY);
		if (separatorProperty != null) {
			this.separator = (String) separatorProperty;
		}
		Object trimValuesProperty = properties.get(TRIM_VALUES_PROPERTY);
		if (trimValuesProperty != null) {
			this.trimValues = Boolean.parseBoolean((String) trimValuesProperty);
		}
		Object ignoreCaseProperty = properties.get(IGNORE_CASE_PROPERTY);
		if (ignoreCaseProperty != null) {
			this.ignoreCase = Boolean.parseBoolean((String) ignoreCaseProperty);
		}
	}

	@Override
	public int compare(String inputFormFieldName,
			String inputFormFieldValue1, String inputFormFieldValue2) {
		// The first value is the expected side and the second the result side; both are split with
		// the same spliter and separator.
		List<String> values1 = tokenizeValues(spliter, inputFormFieldValue1,
				separator);
		String[] values2 = tokenizeValues(spliter, inputFormFieldValue2,
				separator).toArray(new String[] {});
		return compareOrdinary(values1, values2);
	}

	/**
	 * Finds if all elements in sub list exist in list
	 */
	protected boolean hasAllValues(List<String> generalValueList,
			List<String> valuesInSearch) {
		for (String value : valuesInSearch) {
			boolean valueFound = false;
			for (String generalValue : generalValueList) {
				// The field name passed is empty, so valueComparator sees only the two tokens.
				if (valueComparator.compare("", generalValue, value) == 0) {
					valueFound = true;
				}
			}
			if (valueFound == false) {
				return false;
			}
		}
		return true;
	}

	protected int compareOrdinary(List<String> expectedValues,
			String[] resultValues) {
		// Different counts fail at once, so three tokens never match two. With equal counts
		// duplicates are not balanced: token lists [a, a, b] and [a, b, b] match because each
		// token exists on the other side.
		if (expectedValues.size() == resultValues.length) {
			List<String> expectedValueList = normalizeValues(expectedValues);
			List<String> resultValueList = normalizeValues(resultValues);
			if (hasAllValues(expectedValueList, resultValueList)
					&& hasAllValues(resultValueList, expectedValueList)) {
				return 0;
			}
		}
		return 1;
	}

	protected List<String> normalizeValues(List<String> values) {
		List<String> resultValues = new ArrayList<String>();
		// A null list yields an empty list, and trimming runs before lowercasing.
		if (values != null) {
			for (String str : values) {
				String resultValueString = str;
				if (trimValues) {
					resultValueString = resultValueString.trim();
				}
				if (ignoreCase) {
					resultValueString = resultValueString.toLowerCase();
				}
				resultValues.add(resultValueString);

			}
		}
		return resultValues;
	}

	protected List<String> normalizeValues(String[] values) {
		return normalizeValues(Arrays.asList(values));
	}

	/**
	 * Tokenizes string to values
	 */
	protected List<String> tokenizeValues(IAnswerSpliter spliter,
			String stringToTokenize, String delimeter) {
		// Copies the split array into a new ArrayList so the caller gets a resizable list.
		return new ArrayList<String>(Arrays.asList(AnswerUtils.splitAnswer(
				spliter, stringToTokenize, delimeter)));
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public IAnswerComparator getValueComparator() {
		return valueComparator;
	}

	public void setValueComparator(IAnswerComparator valueComparator) {
		this.valueComparator = valueComparator;
	}

}
