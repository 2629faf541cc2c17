/*
 * Turns saved filters into query restrictions, and into portable strings and back. Filters are
 * serialized to JSON on a copy with fresh collections and Base64-url encoded, or decoded again. To
 * apply a filter, raw-SQL items are first filled in for the current user. Then each item with a
 * condition and a value becomes an Expression: getValue parses its string value and getExpression
 * reshapes it into date ranges or SQL fragments. The expressions are merged into a
 * SimpleCriteriaBuilder either as plain criteria grouped by item name or as disjunctions keyed by
 * filter name.
 */
package com.zallero.utils;

import com.zallero.account.model.Filter;
import com.zallero.account.model.FilterItem;
import com.zallero.account.model.FilterItemSubgroup;
import com.zallero.account.model.Preference;
import com.zallero.account.model.enums.FilterItemConditions;
import com.zallero.account.model.enums.FilterItemTypeEnum;
import com.zallero.account.model.enums.FilterTypeEnum;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.account.model.enums.TimeFilterEnum;
import com.zallero.crowdcontrol.util.FilterGsonBuilder;
import com.zallero.crowdcontrol.util.TimeFilterUtil;
import com.zallero.mturk.date.DateTimeUtils;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.repository.SimpleCriteriaBuilder.Expression;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.dorsadex.repository.account.IPreferenceRepository;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.BaseEncoding;
import com.google.common.primitives.Ints;
import com.google.gson.Gson;
import com.dorsadex.service.filter.CompositeTaskFilterFactory;
import com.dorsadex.service.security.SecurityUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("filterHelperUtil")
@Transactional
public class FilterHelperUtil {
	
	public static final String START_DATE = "startDate";
	public static final String USERNAME = "username";
	public static final String ASSIGNED_FILTERS = "assignedFilters";
	/**
	 * Prefix of the keys under which disjunction expressions are merged; it is followed by the
	 * filter name and, for single subgroups, the subgroup's hashCode.
	 */
	private static final String DISJUNCTION_PREFIX = "filter_";
	public static final String CONTEXT_PARAM_GROUP = "group";
	private static final long DEFAULT_IDLE_PERIOD_IN_HOURS = 3L;
	private static final Logger logger = LoggerFactory.getLogger(FilterHelperUtil.class);
	/**
	 * Minute precision; the idle threshold is embedded in SQL in this form.
	 */
	private static final DateTimeFormatter SQL_DATETIME_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
	
	/**
	 * Only these two executing types map to a filter type; getFilterType returns empty for any
	 * other.
	 */
	private final Map<ExecutingTypeEnum, FilterTypeEnum> filterTypeMap = ImmutableMap.of(
			ExecutingTypeEnum.COMPOSITE, FilterTypeEnum.BusinessProcess,
			ExecutingTypeEnum.HUMAN, FilterTypeEnum.Task);
	
	@Autowired
	private IPreferenceRepository preferenceRepository;
	
	@Autowired
	private CompositeTaskFilterFactory compositeTaskFilterFactory;
	
    /**
     * Uses the URL-safe Base64 alphabet over the JSON form; fromBase64Json reverses both steps.
     */
    public String toBase64(Filter filter) {
        return BaseEncoding.base64Url().encode(toJson(filter).getBytes());
    }

    public Filter fromBase64Json(String string) {
        return GsonUtils.GSON.fromJson(new String(BaseEncoding.base64Url().decode(string)), Filter.class);
    }
    
    /**
     * Serializes a copy whose subgroup list and item sets are new collections filled with clones,
     * so the original filter's collections are not handed to Gson. With a null filter, clone stays
     * null and that null is what gets serialized.
     */
    public static String toJson(Filter filter) {
    	Filter clone = null;
        if(filter != null) {
    	clone = filter.clone();
        clone.setId(filter.getId());
        clone.setSubgroups(new ArrayList<FilterItemSubgroup>());
        if(CollectionUtils.isNotEmpty(filter.getSubgroups())) {
            for(FilterItemSubgroup subgroup : filter.getSubgroups()) {
            	FilterItemSubgroup clonedSubgroup = subgroup.clone();
            	clonedSubgroup.setFilterItems(new HashSet<FilterItem>());
            	if((subgroup.getFilterItems() != null) && CollectionUtils.isNotEmpty(subgroup.getFilterItems())) {
            		for(FilterItem item : subgroup.getFilterItems()) {
            			FilterItem clonedFilterItem = item.clone();
            			clonedSubgroup.getFilterItems().add(clonedFilterItem);
            		}
            	}
            	clone.getSubgroups().add(clonedSubgroup);
            }
        }
        }
        return GsonUtils.GSON.toJson(clone);
    }

    // Replaces the value of each raw SQL item with the SQL resolved for the given user
	public void fillRawSql(Filter filter, Long userId) {
		if (filter != null) {
			List<FilterItemSubgroup> fisbg = filter.getSubgroups();
			// Subgroups must be non-null here; each RAW_SQL item's name selects the SQL, and its
			// previous value is overwritten.
			for (FilterItemSubgroup itemSubgr : fisbg) {
				itemSubgr.getFilterItems().stream().filter(i -> i.getType() == FilterItemTypeEnum.RAW_SQL)
						.forEach(i -> i.setStringValue(compositeTaskFilterFactory.getRawSql(i.getName(), userId)));
			}
		}
	}

    public void addRestrictionsFromFilterToCriteriaBuilder(SimpleCriteriaBuilder criteriaBuilder, Filter filter, String timeZone) {
        if (filter == null || filter.isEmpty()) {
            return;
        }
        // Must run before expressions are built, because getValue reads each item's string value,
        // which for RAW_SQL items is set only here. This mutates the caller's filter.
        fillRawSql(filter, SecurityUtils.getCurrentUserId());
        List<FilterItemSubgroup> subgroups = filter.getSubgroups();
        if (filter.isComplicated()) {
            addSubgroupsOfComplicatedFilter(criteriaBuilder, filter, timeZone);
        }
        else {
            // Conjunctive items from all non-disjunction subgroups are collected by item name, so
            // items sharing a name end up in one list; the whole map is merged in a single call
            // after the loop.
            Map<String, List<Expression>> criteriaContextNew = new HashMap<>();
            for (FilterItemSubgroup subgroup : subgroups) {
                if (subgroup.isDisjunctionTrue()) {
                    addSubgroupToDisjunctionContext(criteriaBuilder, filter, subgroup, timeZone);
    
                } else {
                    Collection<FilterItem> filterItems = subgroup.getFilterItems();
                    for (FilterItem item : filterItems) {
    						// Items lacking a condition or a value are skipped rather than
    						// producing an empty restriction.
    						if ((item.getConditions() != null) && (item.getStringValue() != null)) {
    						List<Expression> expressions = criteriaContextNew.get(item.getName());
    						if(expressions == null) {
    							expressions = new ArrayList<>();
    							criteriaContextNew.put(item.getName(), expressions);
    						}
    						expressions.add(getExpression(item, timeZone));
    					}
    				}
                }
            }

            criteriaBuilder.mergeCriteria(criteriaContextNew);
        }
    }

    /**
     * All subgroups of a complicated filter share one disjunction list keyed by filter name, e.g.
     * "filter_open". Items of subgroups not marked as disjunctions get a conjunction group key
     * such as "filter_open42_conjunctionGroup", 42 being the subgroup's hashCode, so items from
     * the same subgroup carry the same tag.
     */
    private void addSubgroupsOfComplicatedFilter(SimpleCriteriaBuilder criteriaBuilder, Filter filter, String timeZone) {
        List<FilterItemSubgroup> subgroups = filter.getSubgroups();
        Map<String, List<Expression>> disjunctionContextNew = new HashMap<>();
        for (FilterItemSubgroup subgroup : subgroups) {
            Set<FilterItem> filterItems = subgroup.getFilterItems();
            String key = DISJUNCTION_PREFIX + filter.getName();
            if (disjunctionContextNew.get(key) == null) {
                disjunctionContextNew.put(key, new ArrayList<Expression>());
            }
            for (FilterItem item : filterItems) {
					if ((item.getConditions() != null) && (item.getStringValue() != null)) {
                    Expression expression = getExpression(item, timeZone);
                    if (!subgroup.getDisjunction()) {
                        String conjunctionGroupKey = DISJUNCTION_PREFIX + filter.getName() + subgroup.hashCode() + "_conjunctionGroup";
                        expression.setConjunctionGroup(conjunctionGroupKey);
                    }
                    disjunctionContextNew.get(key).add(expression);
                }
            }
        }

        criteriaBuilder.mergeDisjunction(disjunctionContextNew);
    }

    /**
     * Builds a one-entry map keyed by filter name plus subgroup hashCode, e.g. "filter_open42", so
     * each disjunction subgroup is merged as its own list.
     */
    private void addSubgroupToDisjunctionContext(SimpleCriteriaBuilder criteriaBuilder, Filter filter, FilterItemSubgroup subgroup, String timeZone) {
        Set<FilterItem> filterItems = subgroup.getFilterItems();
        Map<String, List<Expression>> disjunctionContextNew = new HashMap<>();
        String key = DISJUNCTION_PREFIX + filter.getName() + subgroup.hashCode();
        if (disjunctionContextNew.get(key) == null) {
            disjunctionContextNew.put(key, new ArrayList<Expression>());
        }
        for (FilterItem item : filterItems) {
        		if ((item.getConditions() != null) && (item.getStringValue() != null)) {
                Expression expression = getExpression(item, timeZone);
                disjunctionContextNew.get(key).add(expression);
            }
        }

        criteriaBuilder.mergeDisjunction(disjunctionContextNew);
    }

    /**
     * Chooses a Gson per item type and the target class from the item's class name. Any failure,
     * including an unknown class name or an unparsable value, is logged and yields null. Period
     * conditions always parse as TimeFilterEnum; raw SQL is first turned into a JSON string
     * literal; enum values are upper-cased first, so "open" is read as "OPEN".
     */
    public static Object getValue(FilterItem filterItem) {
        if(filterItem == null) {
            return null;
        }
        Object result = null;
        String stringValue = filterItem.getStringValue();
        try {
            Gson gson = FilterGsonBuilder.create(filterItem.getType());
            Class<?> clazz = Class.forName(filterItem.getClazz());
            if (filterItem.getConditions() == FilterItemConditions.period) {
                result = GsonUtils.GSON.fromJson(stringValue, TimeFilterEnum.class);
            } else if (filterItem.getConditions() == FilterItemConditions.rawSql){
                result = GsonUtils.GSON.fromJson(escapeRawString(stringValue), clazz);
            } else if (clazz.isEnum()) {
                result = gson.fromJson(stringValue.toUpperCase(), clazz);
            } else {
                result = gson.fromJson(stringValue, clazz);
            }
        } catch (Exception e) {
            logger.warn(String.format("Can't convert %s to %s", stringValue, filterItem.getClazz()));
        }
        return result;
    }

    private static String escapeRawString(String initialString) {
        String result = initialString;
        // Writes the raw SQL as a JSON string literal, its quotes and backslashes escaped, so Gson
        // reads it back unchanged. Already-quoted input is left as is.
        if(!initialString.startsWith("\"") || !initialString.endsWith("\"")) {
            result = GsonUtils.GSON.toJson(initialString);
        }
        return result;
    }

    /**
     * Sets the expression type from the item's condition and replaces the parsed value where the
     * condition needs a different shape; the IDLE and WITH_ERRORS branches need getValue to have
     * returned a non-null value.
     */
    public Expression getExpression(FilterItem item, String timeZone) {
        Expression expression = Expression.forName(item.getName());
        FilterItemConditions filterConditions = item.getConditions();
        Object itemValue = getValue(item);
		// A period becomes a between over a [start, end] Date pair, computed in the given time
		// zone: PREVIOUS runs from its start date up to now, and any other period runs from now up
		// to its end date.
		if (FilterItemConditions.period == filterConditions) {
            expression.setType(FilterItemConditions.between);
			TimeFilterEnum itemValueEnum = ((TimeFilterEnum) itemValue);
			if (Arrays.asList(TimeFilterEnum.PREVIOUS).contains(itemValueEnum)) {
				Date start = TimeFilterUtil.getStartDate(itemValueEnum, timeZone);
				itemValue = new Date[] { start, new Date() };
			} else {
				Date end = TimeFilterUtil.getEndDate(itemValueEnum, timeZone);
				itemValue = new Date[] { new Date(), end };
			}
        } else {
            expression.setType(filterConditions);
            if ((FilterItemConditions.between == filterConditions) || (FilterItemConditions.notBetween == filterConditions)) {
            		// Here the parsed value must be a Date; it becomes the start of a [start, end]
            		// pair, with the end derived from it by DateTimeUtils.
            		Date start = (Date) itemValue;
            		Date end = DateTimeUtils.addDaysWithoutOneSecond(start, 1);
            		itemValue = new Date[] { start, end };
            } else if (item.getType() == FilterItemTypeEnum.IDLE) {
            		// The value's string form is read as a boolean, "true" in any case giving true
            		// and anything else false, and the value is replaced by an SQL fragment
            		// string.
            		Boolean boolValue = Boolean.valueOf(itemValue.toString());
            		itemValue = createIdleCondition(boolValue);
            } else if (item.getType() == FilterItemTypeEnum.WITH_ERRORS) {
            		Boolean boolValue = Boolean.valueOf(itemValue.toString());
            		itemValue = createErrorCondition(boolValue);
            }
        }
        expression.setValue(itemValue);
        return expression;
	}
    
    /**
	 * Builds an SQL condition matching runs whose last worker activity is older than the
	 * idle threshold or which have no worker activity at all.
	 *
	 * @param isIdle whether idle or non-idle runs should match
	 * @return SQL condition
	 */
	public String createIdleCondition(boolean isIdle) {
		// The threshold is the current time minus the idle hours, printed to the minute. With
		// isIdle false the fragment reads NOT IN, matching runs whose latest activity is after the
		// threshold.
		LocalDateTime idleThreshold = getIdleThreshold();
		String sqlIdleThreshold = SQL_DATETIME_FORMAT.print(idleThreshold);
		String idleNegationPart = isIdle ? "" : "NOT";
		return String.format(IDLE_CONDITION_FORMAT, idleNegationPart, sqlIdleThreshold);
	}

	/**
	 * Builds an SQL condition matching runs with or without processing issues.
	 * 
	 * @param hasErrors whether runs with processing issues should match
	 * @return SQL condition
	 */
	public String createErrorCondition(boolean hasErrors) {
		// Example: false gives "NOT {alias}.hasProcessingIssues"; true leaves a leading space
		// before {alias}.
		String errorsNegationPart = hasErrors ? "" : "NOT";
		return String.format(ERROR_CONDITION_FORMAT, errorsNegationPart);
	}

	private LocalDateTime getIdleThreshold() {
		long hoursToIdle = getHoursToIdle();
		Period idlePeriod = Period.hours(Ints.checkedCast(hoursToIdle));
		// Subtracts the period from the current local time of the JVM's default zone, not the
		// filter's time zone; a preference beyond int range fails the checked cast.
		return LocalDateTime.now().withPeriodAdded(idlePeriod, -1);
	}

	private long getHoursToIdle() {
		// Queried on each call, so every IDLE expression reads the current preference; with no
		// stored row, the default of 3 hours is used.
		Preference preference = getPreference(PreferenceKeys.IDLE_PERIOD);
		final long hoursToIdle;
		if (preference == null) {
			hoursToIdle = DEFAULT_IDLE_PERIOD_IN_HOURS;
			logger.debug("Used default {} hours for idle runs detection", hoursToIdle);
		} else {
			hoursToIdle = preference.getLongValue();
			logger.debug("Retrieved value {} from preferences for idle runs detection", hoursToIdle);
		}
		return hoursToIdle;
	}

	private Preference getPreference(PreferenceKeys key) {
		return getPreference(key.name());
	}

    private Preference getPreference(String key) {
        return preferenceRepository.getByProperty("key", key);
    }
	/**
	 * The first %s is the empty string or NOT, the second the threshold. The LEFT JOIN keeps runs
	 * with no activity rows, whose MAX(submitTime) is NULL, so those runs count as idle. {alias}
	 * is left unreplaced in the string.
	 */
	private static final String IDLE_CONDITION_FORMAT =
			"{alias}.id %s IN (" +
					"SELECT innerRun.id FROM Run innerRun " +
					"LEFT JOIN WorkerActivityLog wal ON wal.runUUID = innerRun.uuid " + 
					"WHERE innerRun.id = {alias}.id " +
					"GROUP BY innerRun.id " +
					"HAVING MAX(wal.submitTime) < \"%s\" OR MAX(wal.submitTime) IS NULL)";

	private static final String ERROR_CONDITION_FORMAT = "%s {alias}.hasProcessingIssues";

	public Optional<FilterTypeEnum> getFilterType(ExecutingTypeEnum executingType) {
		return Optional.ofNullable(filterTypeMap.get(executingType));
	}
}
