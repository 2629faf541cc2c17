/*
 * Supplies raw SQL where-clause fragments for predefined composite-task filters and builds Filter
 * objects that point at them. Every fragment assumes the outer query aliases the run table as
 * this_; the status ones compare businessProcessStatus, while others test child runs whose
 * rootRunUUID equals this_.uuid. createBusinessProcessFilter stores only an item name, and
 * getRawSql turns that name or a PredefinedFilter back into SQL, filling in the user id for the
 * unread-messages case.
 */
package com.dorsadex.service.filter;

import com.zallero.account.model.Filter;
import com.zallero.account.model.FilterItem;
import com.zallero.account.model.enums.FilterItemConditions;
import com.zallero.account.model.enums.FilterItemTypeEnum;
import com.zallero.account.model.enums.FilterTypeEnum;
import com.zallero.requester.model.enums.BusinessProcessStatusEnum;
import com.zallero.requester.model.enums.RunAutomationType;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Factory class responsible for generating filters
 * on composite tasks level.
 *
 */
@Component
public class CompositeTaskFilterFactory {

    /**
     * Leading and trailing spaces let fragments be joined without extra spacing; %s takes the
     * enum's string form, quoted as an SQL literal.
     */
    private static final String COMPOSITE_STATUS_PATTERN = " this_.businessProcessStatus = '%s' ";

    public static final String COMPOSITE_COMPLETED_CONDITION = String.format(COMPOSITE_STATUS_PATTERN, BusinessProcessStatusEnum.COMPLETED);
    public static final String COMPOSITE_DRAFT_CONDITION = String.format(COMPOSITE_STATUS_PATTERN, BusinessProcessStatusEnum.DRAFT);
    public static final String COMPOSITE_PROCESSING_CONDITION = String.format(COMPOSITE_STATUS_PATTERN, BusinessProcessStatusEnum.PROCESSING);
    public static final String COMPOSITE_PAUSED_CONDITION = String.format(COMPOSITE_STATUS_PATTERN, BusinessProcessStatusEnum.PAUSE);

    /**
     * Matches runs whose business process status is PROCESSING or PAUSE; this is the fragment
     * mapped to COMPOSITE_ACTIVE.
     */
    public static final String COMPOSITE_ACTIVE_CONDITION_BY_BP_STATUS = " " +
            "this_.businessProcessStatus in ('" + BusinessProcessStatusEnum.PROCESSING + "','" + BusinessProcessStatusEnum.PAUSE + "') " +
            "";
    /**
     * Same condition as {@code COMPOSITE_ACTIVE_CONDITION_BY_BP_STATUS}, which should be used instead.
     */
    @Deprecated
    public static final String COMPOSITE_ACTIVE_CONDITION = " " +
            "this_.businessProcessStatus in ('" + BusinessProcessStatusEnum.PROCESSING + "','" + BusinessProcessStatusEnum.PAUSE + "') " +
            "";

    /**
     * Excludes draft composite runs, then requires a non-deleted HUMAN child run with at least one
     * worker. The join builds a quoted list, so statuses A and B become ('A', 'B').
     */
    public static final String COMPOSITE_ANSWERED_CONDITION = " " +
            "(NOT (this_.executingType = 'COMPOSITE' AND this_.status = 'DRAFT')) " +
            " AND ( EXISTS (" +
            "SELECT runForCustomCond.id FROM Run AS runForCustomCond " +
            " WHERE (runForCustomCond.rootRunUUID = this_.uuid ) " +
            " AND runForCustomCond.workerCount > 0 " +
            " AND runForCustomCond.executingType = 'HUMAN' " +
            " AND runForCustomCond.status NOT IN ('" + StringUtils.join(RunStatusEnum.DELETED_STATUSES, "', '") + "')))" +
            " ";

    /**
     * Same shape as the answered condition, but a child run qualifies by having
     * hasProcessingIssues above zero, whatever its executing type.
     */
    public static final String COMPOSITE_ERROR_CONDITION =  " " +
            "(NOT (this_.executingType = 'COMPOSITE' AND this_.status = 'DRAFT')) " +
            " AND ( EXISTS (" +
            "SELECT runForCustomCond.id FROM Run AS runForCustomCond " +
            " WHERE (runForCustomCond.rootRunUUID = this_.uuid ) " +
            " AND runForCustomCond.hasProcessingIssues > 0 " +
            " AND runForCustomCond.status NOT IN ('" + StringUtils.join(RunStatusEnum.DELETED_STATUSES, "', '") + "')))" +
            " ";

    /**
     * True when any child run has worker feedback with no read record for the user; only getRawSql
     * fills the %s with the user id.
     */
    public static final String COMPOSITE_UNREAD_MESSAGES_CONDITION =  "" +
            "EXISTS (" +
                "SELECT childRun.id FROM Run AS childRun" +
                " WHERE (childRun.rootRunUUID = this_.uuid)" +
                "   AND EXISTS (SELECT ID FROM WorkerFeedback wf WHERE wf.runUUID = childRun.uuid" +
                "    AND NOT EXISTS(SELECT ID FROM WorkerFeedbackHasReadBy wfr WHERE workerFeedback_id = wf.id AND wfr.user_id = %s)) " +
            ")";

    /**
     * Matches runs whose linked description, joined through this_.description_id, has automation
     * type TRAIN.
     */
    public static final String COMPOSITE_AUTOMATION_TRAINING_CONDITION = " " +
            "EXISTS (SELECT description.id FROM RunDescription AS description WHERE automationType = '" + RunAutomationType.TRAIN + "' and description.id = this_.description_id) " +
            "";

    @Autowired
    protected FilterFactory filterFactory;

    /**
     * ImmutableMap.builder rejects duplicate keys when it builds. A PredefinedFilter with no entry
     * here makes getRawSql return null.
     */
    private final Map<IPredefinedFilterService.PredefinedFilter, String> rawSqlMap = ImmutableMap.<IPredefinedFilterService.PredefinedFilter, String>builder()
            .put(IPredefinedFilterService.PredefinedFilter.COMPOSITE_DRAFT, COMPOSITE_DRAFT_CONDITION)
            .put(IPredefinedFilterService.PredefinedFilter.COMPOSITE_ERROR, COMPOSITE_ERROR_CONDITION)
            .put(IPredefinedFilterService.PredefinedFilter.COMPOSITE_PAUSED, COMPOSITE_PAUSED_CONDITION)
            .put(IPredefinedFilterService.PredefinedFilter.COMPOSITE_ANSWERED, COMPOSITE_ANSWERED_CONDITION)
            .put(IPredefinedFilterService.PredefinedFilter.COMPOSITE_PROCESSING, COMPOSITE_PROCESSING_CONDITION)
            .put(IPredefinedFilterService.PredefinedFilter.COMPOSITE_ACTIVE, COMPOSITE_ACTIVE_CONDITION_BY_BP_STATUS)
            .put(IPredefinedFilterService.PredefinedFilter.COMPOSITE_COMPLETED, COMPOSITE_COMPLETED_CONDITION)
            .put(IPredefinedFilterService.PredefinedFilter.COMPOSITE_UNREAD_MESSAGES, COMPOSITE_UNREAD_MESSAGES_CONDITION)
            .put(IPredefinedFilterService.PredefinedFilter.COMPOSITE_AUTOMATION_TRAINING, COMPOSITE_AUTOMATION_TRAINING_CONDITION)
            .build();

    /**
     * Creates the base filter through filterFactory and attaches one RAW_SQL item named after the
     * predefined filter, with a null value; the SQL text itself is not stored.
     */
    public Filter createBusinessProcessFilter(FilterTypeEnum filterType, long filterId, String filterName,
                                               IPredefinedFilterService.PredefinedFilter predefinedFilter) {
        final Filter filter = filterFactory.createFilter(filterType, filterId, filterName);
        filter.addFilterItem(new FilterItem(predefinedFilter.itemName, FilterItemTypeEnum.RAW_SQL, "java.lang.String", FilterItemConditions.rawSql, null));
        return filter;
    }

    public String getRawSql(final IPredefinedFilterService.PredefinedFilter filter, final Long userId) {
        String rawSql = rawSqlMap.get(filter);

        // Only this fragment has a placeholder. A null userId is written as the text null.
        if (filter == IPredefinedFilterService.PredefinedFilter.COMPOSITE_UNREAD_MESSAGES) {
            rawSql = String.format(rawSql, String.valueOf(userId));
        }

        return rawSql;
    }

    public String getRawSql(final String itemName, final Long userId) {
        // Resolves the item name stored by createBusinessProcessFilter back to its
        // PredefinedFilter before the lookup.
        IPredefinedFilterService.PredefinedFilter predefinedFilter = IPredefinedFilterService.PredefinedFilter.get(itemName);
        return getRawSql(predefinedFilter, userId);
    }
}
