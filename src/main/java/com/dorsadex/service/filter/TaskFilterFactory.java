/*
 * Builds preset task filters. Each public create method gets a Filter from the injected
 * FilterFactory and adds FilterItems that compare one run field with a string value, or that carry
 * a raw SQL condition. The fields are status, campaign type, run type, sandbox flag, worker count
 * and creator. The paused and with-errors presets instead attach FilterItemSubgroup objects, with
 * each item linked to its subgroup and each subgroup linked to the filter. The static
 * getActiveFilterItems supplies the four active statuses to both the active preset and the
 * with-errors preset.
 */
package com.dorsadex.service.filter;

import com.zallero.account.model.Filter;
import com.zallero.account.model.FilterItem;
import com.zallero.account.model.FilterItemSubgroup;
import com.zallero.account.model.enums.FilterItemConditions;
import com.zallero.account.model.enums.FilterItemTypeEnum;
import com.zallero.account.model.enums.FilterTypeEnum;
import com.zallero.requester.model.enums.CampaignType;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.enums.RunTypeEnum;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TaskFilterFactory {
    /**
     * SQL fragment for the unread-messages preset, where %s takes the user id. It holds when some
     * WorkerFeedback row for the run's uuid has no WorkerFeedbackHasReadBy row for that user. It
     * refers to the alias this_, so it only works inside an outer query that gives the run table
     * that alias.
     */
    public static final String TASK_UNREAD_MESSAGES_CONDITION =
            "EXISTS (SELECT ID FROM WorkerFeedback wf WHERE wf.runUUID = this_.uuid  AND NOT EXISTS(SELECT ID FROM WorkerFeedbackHasReadBy wfr " +
            "WHERE workerFeedback_id = wf.id AND wfr.user_id = %s))";
    /**
     * Fully qualified enum class name, passed as each status item's value type alongside the
     * constant's toString() as the value. The two constants below play the same part for campaign
     * type and run type.
     */
    private static final String RUN_STATUS_ENUM_CLASS = RunStatusEnum.class.getName();
    private static final String CAMPAIGN_TYPE_ENUM_CLASS = CampaignType.class.getName();
    private static final String RUN_TYPE_ENUM_CLASS = RunTypeEnum.class.getName();

    /**
     * Source of every base Filter. The draft preset uses its one-argument createFilter and sets id
     * and name itself; the other presets pass id and name to it.
     */
    @Autowired
    protected FilterFactory filterFactory;

    public Filter createDraftTaskFilter(FilterTypeEnum filterType, long filterId, String name) {
        Filter filter = filterFactory.createFilter(filterType);
        filter.setMatchAll(true);
        filter.setId(filterId);
        filter.setName(name);

        filter.addFilterItem(new FilterItem("status", FilterItemTypeEnum.SELECT_ONE, RUN_STATUS_ENUM_CLASS, FilterItemConditions.eq, RunStatusEnum.DRAFT.toString()));

        return filter;
    }

    public Filter createCompletedTaskFilter(FilterTypeEnum filterType, long filterId, String name) {
        Filter filter = filterFactory.createFilter(filterType, filterId, name);

        filter.addFilterItem(new FilterItem("status", FilterItemTypeEnum.SELECT_ONE, RUN_STATUS_ENUM_CLASS, FilterItemConditions.eq, RunStatusEnum.COMPLETED.toString()));

        return filter;
    }

    /**
     * Adds the four active status items directly to the filter, then sets matchAll. It also sets
     * the disjunction flag on the subgroup returned by getOrCreateSubgroup, after the items are
     * already in place.
     */
    public Filter createActiveTaskFilter(FilterTypeEnum filterType, long filterId, String name) {
        Filter filter = filterFactory.createFilter(filterType, filterId, name);

        Collection<FilterItem> activeFilterItems = getActiveFilterItems();

        for (FilterItem item : activeFilterItems) {
            filter.addFilterItem(item);
        }
        filter.setMatchAll(Boolean.TRUE);
        filter.getOrCreateSubgroup().setDisjunction(Boolean.TRUE);
        return filter;
    }

    /**
     * Matches tasks whose workerCount is greater than zero; the value is the string "0", typed as
     * java.lang.Long.
     */
    public Filter createAnsweredTaskFilter(FilterTypeEnum filterType, long filterId, String name) {
        Filter filter = filterFactory.createFilter(filterType, filterId, name);

        filter.addFilterItem(new FilterItem("workerCount", FilterItemTypeEnum.NUMBER, "java.lang.Long", FilterItemConditions.gt, "0"));

        return filter;
    }

    /**
     * Sets matchAll and attaches two subgroups: one holds PAUSE and PAUSING status items with
     * disjunction set, the other holds a single hasErrors item with value "false".
     */
    public Filter createPausedTaskFilter(FilterTypeEnum filterType, long filterId, String name) {
        Filter filter = filterFactory.createFilter(filterType, filterId, name);
        filter.setMatchAll(true);

        addPauseStatusSubgroup(filter);

        addErrorSubgroup(filter, false);

        return filter;
    }

    /**
     * Same shape as the paused preset, but the status subgroup holds all four active statuses and
     * the hasErrors item carries "true".
     */
    public Filter createTaskWithErrorsFilter(FilterTypeEnum filterType, long filterId, String name) {
        Filter filter = filterFactory.createFilter(filterType, filterId, name);
        filter.setMatchAll(true);

        addActiveSubgroup(filter);

        addErrorSubgroup(filter, true);

        return filter;
    }

    public Filter createProcessingTaskFilter(FilterTypeEnum filterType, long filterId, String name) {
        Filter filter = filterFactory.createFilter(filterType, filterId, name);

        FilterItem processingStatusItem = new FilterItem("status", FilterItemTypeEnum.SELECT_ONE, RUN_STATUS_ENUM_CLASS, FilterItemConditions.eq, RunStatusEnum.PROCESSING.toString());
        filter.addFilterItem(processingStatusItem);

        return filter;
    }

    /**
     * Uses three flat items rather than subgroups: status PROCESSING, isIdle "true" and hasErrors
     * "false", with matchAll set.
     */
    public Filter createIdleTaskFilter(FilterTypeEnum filterType, long filterId, String name) {
        Filter filter = filterFactory.createFilter(filterType, filterId, name);
        filter.setMatchAll(true);

        FilterItem processingStatusItem = new FilterItem("status", FilterItemTypeEnum.SELECT_ONE, RUN_STATUS_ENUM_CLASS, FilterItemConditions.eq, RunStatusEnum.PROCESSING.toString());
        filter.addFilterItem(processingStatusItem);

        FilterItem idleItem = createIdleFilterItem(true);
        filter.addFilterItem(idleItem);

        FilterItem withoutErrorsItem = createErrorFilterItem(false);
        filter.addFilterItem(withoutErrorsItem);

        return filter;
    }

    public Filter createMyTasksFilter(FilterTypeEnum filterType, long filterId, Long userId, String name) {
        Filter filter = filterFactory.createFilter(filterType, filterId, name);

        // The value is Arrays.toString of a one-element array, so user id 42 becomes "[42]" and a
        // null id becomes "[null]". The type string is the JVM name of Long[], which fits the
        // SELECT_MANY in-list form.
        filter.addFilterItem(new FilterItem("createdBy.id", FilterItemTypeEnum.SELECT_MANY, "[Ljava.lang.Long;", FilterItemConditions.in, Arrays.toString(new Long[]{userId})));

        return filter;
    }

    public Filter createBusinessProcessTaskFilter(FilterTypeEnum filterType, long filterId, String name) {
        Filter filter = filterFactory.createFilter(filterType, filterId, name);

        filter.addFilterItem(new FilterItem("campaign.type", FilterItemTypeEnum.SELECT_ONE, CAMPAIGN_TYPE_ENUM_CLASS, FilterItemConditions.eq, CampaignType.COMPOSITE.toString()));

        return filter;
    }

    public Filter createSingleTaskFilter(FilterTypeEnum filterType, long filterId, String name) {
        Filter filter = filterFactory.createFilter(filterType, filterId, name);

        filter.addFilterItem(new FilterItem("campaign.type", FilterItemTypeEnum.SELECT_ONE, CAMPAIGN_TYPE_ENUM_CLASS, FilterItemConditions.eq, CampaignType.SINGLE.toString()));

        return filter;
    }

    public Filter createQualificationTaskFilter(FilterTypeEnum filterType, long filterId, String name) {
        Filter filter = filterFactory.createFilter(filterType, filterId, name);

        filter.addFilterItem(new FilterItem("runType", FilterItemTypeEnum.SELECT_ONE, RUN_TYPE_ENUM_CLASS, FilterItemConditions.eq, RunTypeEnum.QUALIFICATION.toString()));

        return filter;
    }

    public Filter createProductionTaskFilter(FilterTypeEnum filterType, long filterId, String name) {
        Filter filter = filterFactory.createFilter(filterType, filterId, name);

        // Matches sandboxInd equal to "false"; the sandbox preset below is its mirror with "true".
        filter.addFilterItem(new FilterItem("sandboxInd", FilterItemTypeEnum.SELECT_ONE, "java.lang.Boolean", FilterItemConditions.eq, "false"));

        return filter;
    }

    public Filter createSandboxTaskFilter(FilterTypeEnum filterType, long filterId, String name) {
        Filter filter = filterFactory.createFilter(filterType, filterId, name);
        filter.setId(filterId);
        filter.setName(name);

        filter.addFilterItem(new FilterItem("sandboxInd", FilterItemTypeEnum.SELECT_ONE, "java.lang.Boolean", FilterItemConditions.eq, "true"));

        return filter;
    }

    public Filter createTaskWithUnreadMessagesFilter(FilterTypeEnum filterType, long filterId, String name, Long userId) {
        Filter filter = filterFactory.createFilter(filterType, filterId, name);
        // String.valueOf writes the user id into the SQL text, so id 7 gives "... wfr.user_id =
        // 7))" and a null id gives the literal null. The whole subselect then becomes the value of
        // a RAW_SQL item.
        String subselect = String.format(TASK_UNREAD_MESSAGES_CONDITION, String.valueOf(userId));
        filter.addFilterItem(new FilterItem("hasNewMessages", FilterItemTypeEnum.RAW_SQL, "java.lang.String", FilterItemConditions.rawSql, subselect));

        return filter;
    }

    /**
     * Builds new items on every call and wraps them in an ImmutableList. The list is fixed but the
     * items are not, and addActiveSubgroup calls setSubgroup on them. Fresh instances therefore
     * keep one filter's subgroup links out of another's.
     */
    public static Collection<FilterItem> getActiveFilterItems() {
        FilterItem pauseStatusItem = new FilterItem("status", FilterItemTypeEnum.SELECT_ONE, RUN_STATUS_ENUM_CLASS, FilterItemConditions.eq, RunStatusEnum.PAUSE.toString());
        FilterItem pausingStatusItem = new FilterItem("status", FilterItemTypeEnum.SELECT_ONE, RUN_STATUS_ENUM_CLASS, FilterItemConditions.eq, RunStatusEnum.PAUSING.toString());
        FilterItem processingStatusItem = new FilterItem("status", FilterItemTypeEnum.SELECT_ONE, RUN_STATUS_ENUM_CLASS, FilterItemConditions.eq, RunStatusEnum.PROCESSING.toString());
        FilterItem draftStatusItem = new FilterItem("status", FilterItemTypeEnum.SELECT_ONE, RUN_STATUS_ENUM_CLASS, FilterItemConditions.eq, RunStatusEnum.DRAFT.toString());

        return ImmutableList.of(pauseStatusItem, pausingStatusItem, processingStatusItem, draftStatusItem);
    }

    /**
     * Links in both directions before the subgroup joins the filter's list: the subgroup points to
     * the filter and each status item points to the subgroup.
     */
    private void addPauseStatusSubgroup(Filter filter) {
        FilterItemSubgroup pausedSubgroup = new FilterItemSubgroup();
        pausedSubgroup.setDisjunction(true);
        pausedSubgroup.setFilter(filter);

        FilterItem pauseItem = new FilterItem("status", FilterItemTypeEnum.SELECT_ONE, RUN_STATUS_ENUM_CLASS, FilterItemConditions.eq, RunStatusEnum.PAUSE.toString());
        pauseItem.setSubgroup(pausedSubgroup);
        pausedSubgroup.getFilterItems()
                .add(pauseItem);
        FilterItem pausingItem = new FilterItem("status", FilterItemTypeEnum.SELECT_ONE, RUN_STATUS_ENUM_CLASS, FilterItemConditions.eq, RunStatusEnum.PAUSING.toString());
        pausingItem.setSubgroup(pausedSubgroup);
        pausedSubgroup
                .getFilterItems().add(pausingItem);

        filter.getSubgroups().add(pausedSubgroup);
    }

    /**
     * Wraps a single hasErrors item in its own subgroup, with no disjunction flag set, linked both
     * ways to the filter like the status subgroups.
     */
    private void addErrorSubgroup(Filter filter, boolean hasErrors) {
        FilterItem errorsFilterItem = createErrorFilterItem(hasErrors);

        FilterItemSubgroup errorSubgroup = new FilterItemSubgroup();
        errorSubgroup.setFilter(filter);

        errorsFilterItem
                .setSubgroup(errorSubgroup);

        errorSubgroup.getFilterItems().add(errorsFilterItem);

        filter.getSubgroups().add(errorSubgroup);
    }

    /**
     * The value is Boolean.toString, so "true" or "false", paired with the WITH_ERRORS type and
     * the rawSql condition.
     */
    private FilterItem createErrorFilterItem(boolean hasErrors) {
        return new FilterItem("hasErrors", FilterItemTypeEnum.WITH_ERRORS, "java.lang.Boolean", FilterItemConditions.rawSql, Boolean.toString(hasErrors));
    }

    /**
     * Sets each item's subgroup before addAll, so every item in the subgroup's list already refers
     * back to it.
     */
    private void addActiveSubgroup(Filter filter) {
        Collection<FilterItem> activeFilterItems = getActiveFilterItems();

        FilterItemSubgroup activeSubgroup = new FilterItemSubgroup();
        activeSubgroup.setDisjunction(true);
        activeSubgroup.setFilter(filter);

        for (FilterItem filterItem : activeFilterItems) {
            filterItem.setSubgroup(activeSubgroup);
        }

        activeSubgroup.getFilterItems().addAll(activeFilterItems);
        filter.getSubgroups().add(activeSubgroup);
    }

    /**
     * Same pattern as the error item, with the IDLE type and a "true" or "false" value.
     */
    private FilterItem createIdleFilterItem(boolean isIdle) {
        return new FilterItem("isIdle", FilterItemTypeEnum.IDLE, "java.lang.Boolean", FilterItemConditions.rawSql, Boolean.toString(isIdle));
    }
}
