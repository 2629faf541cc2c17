/*
 * Builds, loads and saves Filter objects for a FilterTypeEnum, combining the user, preference,
 * filter and predefined-filter services. A user's filter is kept as JSON in a preference whose key
 * getPreferenceKey derives from the type and a context map. When nothing is stored,
 * createOrLoadFilter falls back to a default built from a query string or an empty filter. A query
 * is split into tagged tokens of the form id:value, matched against the injected
 * searchOperatorMap, while untagged tokens become items for every operator of the type. setUp must
 * run before use because it fills filterItemNames and may shrink searchOperatorMap in place.
 */
package com.dorsadex.service.filter;

import com.zallero.account.model.Filter;
import com.zallero.account.model.FilterItem;
import com.zallero.account.model.FilterItemSubgroup;
import com.zallero.account.model.Preference;
import com.zallero.account.model.User;
import com.zallero.account.model.enums.FilterItemConditions;
import com.zallero.account.model.enums.FilterItemTypeEnum;
import com.zallero.account.model.enums.FilterTypeEnum;
import com.zallero.account.model.enums.TimeFilterEnum;
import com.zallero.crowdcontrol.util.FilterGsonBuilder;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.service.account.IAccountService;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.requester.service.account.IUserService;
import com.zallero.requester.service.filter.IFilterService;
import com.zallero.utils.FilterHelperUtil;
import com.zallero.dorsadex.model.product.ProductLicenseContextHolder;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;
import com.google.gson.Gson;
import com.dorsadex.service.security.SecurityUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class FilterFactory {
    /**
     * Whitespace characters used as StringTokenizer delimiters, so a query splits on spaces, tabs
     * and line breaks.
     */
    public static final String DEFAULT_DELIMITERS = " \t\n\r\f";

    /**
     * Keys into the context map: DEFAULT_NAME renames a query-built filter, START_DATE is the
     * column whose items get the gt condition, SUFFIX is appended to every preference key,
     * USERNAME picks the user, and RUN_ID and QUALIFICATION_ID extend keys for run-scoped types.
     */
    public static final String DEFAULT_NAME = "defaultName";
    public static final String START_DATE = "startDate";
    public static final String SUFFIX = "suffix";
    public static final String USERNAME = "username";
    public static final String RUN_ID = "runId";
    public static final String QUALIFICATION_ID = "qalification";

    private static final String DELIMITER = "_";

    /**
     * Prepended to a TimeFilterEnum's toString to look up a filter's display name in messages.
     */
    private static final String TIME_FILTER_MESSAGE_PREFIX = "time.filter.";
    /**
     * Minute precision, so the seconds of the idle threshold are dropped from the SQL.
     */
    private static final DateTimeFormatter SQL_DATETIME_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
    /**
     * The first %s takes "" or "NOT", the second the threshold timestamp, and {alias} is left for
     * the criteria builder to fill. The LEFT JOIN makes a run with no worker activity yield a NULL
     * maximum, so such runs count as idle alongside runs whose latest submitTime is before the
     * threshold.
     */
    private static final String IDLE_CONDITION_FORMAT = "{alias}.id %s IN (" +
            "SELECT innerRun.id FROM Run innerRun " +
            "LEFT JOIN WorkerActivityLog wal ON wal.runUUID = innerRun.uuid " +
            "WHERE innerRun.id = {alias}.id " +
            "GROUP BY innerRun.id " +
            "HAVING MAX(wal.submitTime) < \"%s\" OR MAX(wal.submitTime) IS NULL)";

    @Autowired
    private IAccountService accountService;

    @Autowired
    private IUserService userService;

    @Autowired
    private IFilterService filterService;

    @Autowired
    private IPreferenceService preferenceService;

    @Autowired
    private FilterHelperUtil filterHelperUtil;

    @Autowired
    private IPredefinedFilterService predefinedFilterService;

    /**
     * Used to name time filters and to find the last-30-days predefined filter by its display
     * name.
     */
    @Autowired
    @Qualifier("applicationMessages")
    private Properties messages;

    /**
     * Operators per filter type; tags in a query are matched on operator id, while
     * getSearchOperator matches on column name.
     */
    @Resource(name = "searchOperatorMap")
    private Map<FilterTypeEnum, List<SearchOperator>> searchOperatorMap;

    /**
     * Per item type, the first listed Condition is the default that createFilterItem assigns.
     */
    @Resource(name = "conditionMap")
    private Map<FilterItemTypeEnum, List<Condition>> conditionMap;

    /**
     * Only types with an entry get tag and title items in createQuickFilter; the value is the
     * column the title item searches.
     */
    private final EnumMap<FilterTypeEnum, String> filterItemNames = new EnumMap<>(FilterTypeEnum.class);

    @PostConstruct
    public void setUp() {
        filterItemNames.put(FilterTypeEnum.Task, "title");
        filterItemNames.put(FilterTypeEnum.BusinessProcess, "campaign.title");
        reduceSearchOperatorsForRPAExpress();
    }

    /**
     * Runs only when the license context is initialized and of express type. It removes
     * hidden-in-express operators from the injected lists in place, so every holder of the same
     * map sees the reduced set, and the lists must support removal.
     */
    private void reduceSearchOperatorsForRPAExpress() {
        if (ProductLicenseContextHolder.isInitialized() && ProductLicenseContextHolder.hasExpressType()) {
            searchOperatorMap.values().forEach(operators -> operators.removeIf(SearchOperator::isHiddenInExpress));
        }
    }

    public Filter createFilter(String query, FilterTypeEnum filterTypeEnum) {
        return createFilter(query, filterTypeEnum, DEFAULT_DELIMITERS);
    }

    /**
     * A stored preference wins; the query is used only when nothing is stored.
     */
    public Filter createOrLoadFilter(FilterTypeEnum filterTypeEnum, Map<String, Object> context, String query) {
        Filter filter = loadFilterFromPreferences(filterTypeEnum, context);
        //If nothing is stored in preferences - create default or quick filter
        if (filter == null) {
            filter = createDefaultFilter(filterTypeEnum, context, query);
        }
        return filter;
    }

    /**
     * Unlike the query variant, the fallback here can be the predefined last-30-days filter for
     * Audit.
     */
    public Filter createOrLoadFilter(FilterTypeEnum filterTypeEnum, Map<String, Object> context) {
        Filter filter = loadFilterFromPreferences(filterTypeEnum, context);
        //If nothing is stored in preferences - create default filter
        if (filter == null) {
            filter = createDefaultFilter(filterTypeEnum, context);
        }
        return filter;
    }

    public Filter getDataStoreDataFilterFromPreferences(String userName) {
        Map<String, Object> context = Maps.newHashMap();
        context.put(USERNAME, userName);
        return createOrLoadFilter(FilterTypeEnum.DataStoreData, context);
    }

    /**
     * With a non-empty query, the filter's name stays the query text unless the context has
     * DEFAULT_NAME. With a null or empty query, the result is an empty filter with one
     * non-disjunctive subgroup for the context user, or for the current user when none is given.
     */
    public Filter createDefaultFilter(FilterTypeEnum filterTypeEnum, Map<String, Object> context, String query) {
        Filter filter;
        String userName = context.get(USERNAME) == null ? null : context.get(USERNAME).toString();

        if (StringUtils.isNotEmpty(query)) {
            filter = createFilter(query, filterTypeEnum);
            Object defaultName = context.get(DEFAULT_NAME);
            if (defaultName != null) {
                filter.setName(defaultName.toString());
            }
        } else {
            filter = createFilter(filterTypeEnum, userName);
        }

        return filter;
    }

    /**
     * The empty default is built first and kept unless the type is Audit and a matching predefined
     * filter is found. The null check guards the switch, which would throw NullPointerException on
     * a null enum.
     */
    public Filter createDefaultFilter(FilterTypeEnum filterType, Map<String, Object> context) {
        Filter filter;
        String userName = context.get(USERNAME) == null ? null : context.get(USERNAME).toString();

        filter = createFilter(filterType, userName);
        if (filterType != null) {
            switch (filterType) {
                case Audit: {
                    Optional<Filter> last30DaysFilter = getLast30DaysFilter(filterType);
                    if (last30DaysFilter.isPresent()) {
                        filter = last30DaysFilter.get();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }

        return filter;
    }

    /**
     * Picks the first predefined filter for the current user whose name equals the message text
     * for LAST_30_DAYS.
     */
    private Optional<Filter> getLast30DaysFilter(FilterTypeEnum filterType) {
        return predefinedFilterService.getPredefinedFilters(filterType, SecurityUtils.getCurrentUserId())
                .stream()
                .filter(f -> messages.getProperty(TIME_FILTER_MESSAGE_PREFIX + TimeFilterEnum.LAST_30_DAYS.toString())
                        .equals(f.getName()))
                .findFirst();
    }

    /**
     * The user comes from context USERNAME, or from the security context when that is null or
     * empty. Returns null when there is no preference or it has no string value. A deserialized
     * filter with an id that is not predefined is refetched with its subgroups, but becomes null
     * when the context has a "group" different from the stored filter's group.
     */
    public Filter loadFilterFromPreferences(FilterTypeEnum filterTypeEnum, Map<String, Object> context) {
        Filter filter = null;
        String userName = context.get(USERNAME) == null ? null : context.get(USERNAME).toString();
        if(StringUtils.isEmpty(userName)) {
            userName = SecurityUtils.getCurrentUserName();
        }
        User user = userService.getByUsername(userName);
        String key = null;
        // A null type leaves the key null and passes it on as is.
        if(filterTypeEnum != null) {
            key = getPreferenceKey(filterTypeEnum, context);
        }

        Preference preference = preferenceService.getUserPreference(user, key);
        if (preference != null && preference.getStringValue() != null) {
            //retrive from preference
            String stringValue = preference.getStringValue();
            filter = GsonUtils.GSON.fromJson(stringValue, Filter.class);

            //now filter need to be fill with additional data
            if (filter.getId() != null && !filter.isPredefined()) {
                Object group = context.get("group");

                if (group != null) {
                    if (group.equals(filter.getFilterGroup())) {
                        filter = filterService.getByIdEager(filter.getId(), "subgroups");
                    } else {
                        filter = null;
                    }
                } else {
                    filter = filterService.getByIdEager(filter.getId(), "subgroups");
                }
            }
            filterHelperUtil.fillRawSql(filter, user.getId());
        }

        //return value
        return filter;
    }

    /**
     * The empty user name makes the overload resolve the current security user.
     */
    public Filter createEmptyFilter(FilterTypeEnum filterTypeEnum) {
        return createEmptyFilter(filterTypeEnum, "");
    }

    /**
     * A new filter stamped with the current time, owned by user, not shared and with matchAll
     * false.
     */
    public Filter createEmptyFilter(FilterTypeEnum filterTypeEnum, User user) {
        Filter filter = new Filter();
        filter.setCreationDate(new Date());
        filter.setType(filterTypeEnum);
        filter.setUser(user);
        filter.setShared(Boolean.FALSE);
        filter.setMatchAll(Boolean.FALSE);

        return filter;
    }

    /**
     * Null or empty names fall back to the current security user's name.
     */
    public Filter createEmptyFilter(FilterTypeEnum filterTypeEnum, String userName) {
        User user;
        if (StringUtils.isEmpty(userName)) {
            user = userService.getByUsername(SecurityUtils.getCurrentUserName());
        } else {
            user = userService.getByUsername(userName);
        }
        return createEmptyFilter(filterTypeEnum, user);
    }

    /**
     * Unlike createFilter(type, userName), this never calls getOrCreateSubgroup, so no subgroup is
     * marked non-disjunctive.
     */
    public Filter createFilter(FilterTypeEnum filterTypeEnum) {
        return createEmptyFilter(filterTypeEnum, "");
    }

    /**
     * getOrCreateSubgroup ensures a subgroup exists and marks it non-disjunctive.
     */
    public Filter createFilter(FilterTypeEnum filterTypeEnum, String userName) {
        Filter filter = createEmptyFilter(filterTypeEnum, userName);
        filter.getOrCreateSubgroup().setDisjunction(false);
        return filter;
    }

    /**
     * The filter belongs to the current user and carries the given id and name.
     */
    public Filter createFilter(FilterTypeEnum filterType, long filterId, String name) {
        Filter filter = createFilter(filterType, (String) null);
        filter.setId(filterId);
        filter.setName(name);
        return filter;
    }

    /**
     * Example with whitespace delimiters: for "status:open report", "status:open" is split at the
     * colon, "status" is compared with each operator id, and on a match an item with value "open"
     * is added. "report" has no tag, so it gets an item for every operator of the type. A tag that
     * matches no operator falls back to plain text, as the whole token including the colon. The
     * filter is named after the raw query.
     */
    public Filter createFilter(String query, FilterTypeEnum filterTypeEnum, String delimiter) {
        Filter filter = createFilter(filterTypeEnum, null);
        filter.setMatchAll(false);
        filter.setName(query);

        StringTokenizer tokenizer = new StringTokenizer(query, delimiter);
        List<String> valueWithoutTags = new ArrayList<>();


        List<SearchOperator> searchOperators = searchOperatorMap.get(filterTypeEnum);

        while (tokenizer.hasMoreElements()) {
            String str = tokenizer.nextToken();
            if (StringUtils.isEmpty(str)) {
                continue;
            }
            // The shortest tagged form is one id character, a colon and one value character, as in
            // "a:b"; anything shorter is plain text.
            if (str.length() < 3) {
                valueWithoutTags.add(str);
                continue; //searchColumnName:value
            }
            int index = str.indexOf(':');
            if (index == -1) {
                valueWithoutTags.add(str);
                continue;
            }
            // Only the id is lowercased, so an operator id containing upper case never matches,
            // while the value keeps its case.
            String searchOperatorId = str.substring(0, index).toLowerCase();
            boolean isFilterAdded = false;
            for (SearchOperator searchOperator : searchOperators) {
                if (!searchOperator.getId().equals(searchOperatorId)) {
                    continue;
                }
                FilterItem filterItem = createFilterItem(searchOperator, filter.getOrCreateSubgroup(), str.substring(index + 1));
                // An item whose getValue is null is dropped, yet the token still counts as matched
                // and is not reused as plain text.
                if (FilterHelperUtil.getValue(filterItem) != null) {
                    filter.addFilterItem(filterItem);
                }
                isFilterAdded = true;
                break;
            }
            if (!isFilterAdded) {
                valueWithoutTags.add(str);
            }
        }

        //values without a search key are matched against every search operator
        for (String value : valueWithoutTags) {
            for (SearchOperator searchOperator : searchOperators) {
                FilterItem filterItem = createFilterItem(searchOperator, filter.getOrCreateSubgroup(), value);
                if (FilterHelperUtil.getValue(filterItem) != null) {
                    // Operators whose class is Boolean are skipped for plain text, so a bare word
                    // only searches non-boolean columns.
                    if (!Boolean.class.getName().equals(filterItem.getClazz())) {
                        filter.addFilterItem(filterItem);
                    }
                }
            }
        }
        return filter;
    }


    /**
     * Types in filterItemNames get one subgroup holding a tags "contains" item and a title "like"
     * item, each with the query JSON-encoded by the Gson for its item type. Other types get one
     * empty subgroup. The owner is the current user.
     */
    public Filter createQuickFilter(FilterTypeEnum filterTypeEnum, String query) {
        Filter filter = createEmptyFilter(filterTypeEnum);
        filter.setName(query);//if we created quick filter use the same string for name

        if (filterItemNames.containsKey(filterTypeEnum)) {
            String tagStringValue = FilterGsonBuilder.create(FilterItemTypeEnum.TAGS).toJson(query);
            FilterItem tags = new FilterItem("tags", FilterItemTypeEnum.TAGS, "java.lang.String", FilterItemConditions.contains, tagStringValue);

            String titleStringValue = FilterGsonBuilder.create(FilterItemTypeEnum.STRING).toJson(query);
            FilterItem title = new FilterItem(filterItemNames.get(filterTypeEnum), FilterItemTypeEnum.STRING, "java.lang.String", FilterItemConditions.like, titleStringValue);
            filter.addSubgroup(tags, title);
        } else {
            filter.addSubgroup();
        }
        return filter;
    }

    /**
     * Builds one filter per TimeFilterEnum.PREVIOUS, each holding a DATE_TIME period item on
     * property whose value is the period's name as a JSON string. Ids count down from previousId
     * because of the pre-decrement: with previousId -100 they are -101, -102 and so on.
     */
    public List<Filter> createTimeFilters(FilterTypeEnum filterType, String property, Long previousId) {
        List<Filter> filters = new ArrayList<>();

        for (TimeFilterEnum timeFilterEnum : TimeFilterEnum.PREVIOUS) {

            Filter f = createFilter(filterType);
            f.setId(--previousId);
            f.setName(messages.getProperty(TIME_FILTER_MESSAGE_PREFIX + timeFilterEnum));
            f.addFilterItem(new FilterItem(
                    property,
                    FilterItemTypeEnum.DATE_TIME,
                    Date.class.getName(),
                    FilterItemConditions.period,
                    GsonUtils.GSON.toJson(timeFilterEnum.toString())));

            filters.add(f);
        }
        return filters;
    }

    public List<Filter> createTimeFilters(FilterTypeEnum filterType, String property) {
        return createTimeFilters(filterType, property, 0L);
    }

    /**
     * The owner is always the current security user, whatever USERNAME the context holds. Loading
     * finds the filter only if the same type-specific context keys and SUFFIX are passed again,
     * since they form the key.
     */
    public void saveFilterInPreferences(Filter filter, Map<String, Object> context) {
        User user = userService.getByUsername(SecurityUtils.getCurrentUserName());

        String key = getPreferenceKey(filter.getType(), context);
        preferenceService.saveUserPreferenceValue(user, key, FilterHelperUtil.toJson(filter));
    }

    /**
     * Type, class and column come from the operator, and the value is JSON-encoded by the Gson for
     * its item type. The startDate column always gets gt. Every other item gets the first
     * condition listed for its type in conditionMap, converted by name, so that name must exist in
     * FilterItemConditions or valueOf throws IllegalArgumentException.
     */
    private FilterItem createFilterItem(SearchOperator searchOperator, FilterItemSubgroup subgroup, String value) {
        FilterItem item = new FilterItem();
        item.setType(searchOperator.getFilterItemTypeEnum());
        item.setClazz(searchOperator.getClazz());
        item.setName(searchOperator.getSearchColumnName());
        item.setSubgroup(subgroup);
        Gson g = FilterGsonBuilder.create(searchOperator.getFilterItemTypeEnum());
        item.setStringValue(g.toJson(value));
        if (START_DATE.equals(item.getName())) {
            item.setConditions(FilterItemConditions.gt);
        } else {
            SimpleCriteriaBuilder.Conditions condition = getConditionMap().get(searchOperator.getFilterItemTypeEnum()).get(0).getCondition();
            item.setConditions(FilterItemConditions.valueOf(condition.name()));
        }
        return item;
    }

    /**
     * Example: WorkerStatistics with runId 5L, qalification 7L and suffix "x" gives the base key
     * plus "_runId5_qalification7x". For Run and SubmissionResults the context value is appended
     * raw, so a missing one adds the text "null". For WorkerStatistics both values must be Long or
     * the cast throws ClassCastException.
     */
    public String getPreferenceKey(FilterTypeEnum type, Map<String, Object> context) {
        String key = type.getPreferenceKey();
        if (type == FilterTypeEnum.Run) {
            key += context.get("campaignId");
        } else if (type == FilterTypeEnum.SubmissionResults) {
            key += context.get(RUN_ID);
        } else if (type == FilterTypeEnum.WorkerStatistics) {
            Long runId = (Long) context.get(RUN_ID);
            if (runId != null) {
                key += "_runId" + runId;
            }
            Long qualificationId = (Long) context.get(QUALIFICATION_ID);
            if (qualificationId != null) {
                key += "_qalification" + qualificationId;
            }
        }
        Object o = context.get(SUFFIX);
        key += o != null ? o : "";
        return key;
    }

    public Map<FilterTypeEnum, List<SearchOperator>> getSearchOperatorMap() {
        return searchOperatorMap;
    }

    public Map<FilterItemTypeEnum, List<Condition>> getConditionMap() {
        return conditionMap;
    }

    /**
     * The time zone is fixed to "GMT".
     */
    public void addRestrictionsFromFilterToCriteriaBuilder(SimpleCriteriaBuilder criteriaBuilder, Filter filter) {
        filterHelperUtil.addRestrictionsFromFilterToCriteriaBuilder(criteriaBuilder, filter, "GMT");
    }

    /**
     * Matches on column name, not operator id, and returns the first match.
     */
    public Optional<SearchOperator> getSearchOperator(FilterTypeEnum type, String fieldId) {
        return searchOperatorMap.get(type).stream()
                .filter(searchOperator -> searchOperator.getSearchColumnName().equals(fieldId))
                .findFirst();
    }

    /**
     * With isIdle true, the SQL keeps runs with no worker activity or none since the threshold.
     * With false, NOT IN keeps only runs with activity after it. Example: with 24 hours to idle,
     * the threshold is now minus 24 hours, printed as yyyy-MM-dd HH:mm.
     */
    public String createIdleCondition(boolean isIdle) {
        LocalDateTime idleThreshold = getIdleThreshold();

        String sqlIdleThreshold = SQL_DATETIME_FORMAT.print(idleThreshold);
        String idleNegationPart = isIdle ? "" : "NOT";

        return String.format(IDLE_CONDITION_FORMAT, idleNegationPart, sqlIdleThreshold);
    }

    /**
     * Ints.checkedCast throws IllegalArgumentException if the hours exceed the int range. Adding
     * the period with scalar -1 subtracts it from now in the JVM's default zone.
     */
    private LocalDateTime getIdleThreshold() {
        long hoursToIdle = accountService.getHoursToIdle();
        Period idlePeriod = Period.hours(Ints.checkedCast(hoursToIdle));
        return LocalDateTime.now().withPeriodAdded(idlePeriod, -1);
    }

    public IUserService getUserService() {
        return userService;
    }

    public IFilterService getFilterService() {
        return filterService;
    }
}
