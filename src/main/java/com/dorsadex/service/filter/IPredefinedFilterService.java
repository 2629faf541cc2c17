/*
 * Defines the contract for predefined filters: fixed negative ids, an enum naming each predefined
 * filter, a map from each enum constant to its id, and methods that build such filters or append
 * them to a caller's list. The fixed ids run from -1 to -26 with no gaps, and -100 lies well below
 * them as a base. FilterFactory calls getPredefinedFilters to find the last-30-days filter for
 * Audit.
 */
package com.dorsadex.service.filter;

import com.zallero.account.model.Filter;
import com.zallero.account.model.enums.FilterTypeEnum;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface IPredefinedFilterService {


    /**
     * Each id is distinct. A new id must also be unused, or two enum constants would map to the
     * same id without any error.
     */
    static final long DRAFT_FILTER_ID = -1L;
    static final long COMPLETED_FILTER_ID = -2L;
    static final long ACTIVE_FILTER_ID = -3L;
    static final long SANDBOX_FILTER_ID = -4L;
    static final long PRODUCTION_FILTER_ID = -5L;
    static final long ANSWERED_FILTER_ID = -6L;
    static final long MY_TASKS_FILTER_ID = -7L;
    static final long ERRORS_FILTER_ID = -8L;
    static final long IDLE_FILTER_ID = -9L;
    static final long PAUSED_FILTER_ID = -10L;
    static final long PROCESSING_FILTER_ID = -11L;

    /**
     * The composite ids run from -12 to -17, while COMPOSITE_PROCESSING uses -26.
     */
    static final long COMPOSITE_COMPLETED_FILTER_ID = -12L;
    static final long COMPOSITE_ACTIVE_FILTER_ID = -13L;
    static final long COMPOSITE_ANSWERED_FILTER_ID = -14L;
    static final long COMPOSITE_PAUSED_FILTER_ID = -15L;
    static final long COMPOSITE_ERROR_FILTER_ID = -16L;
    static final long COMPOSITE_DRAFT_FILTER_ID = -17L;

    static final long TASK_WITH_UNREAD_MESSAGES_FILTER_ID = -18L;
    static final long COMPOSITE_WITH_UNREAD_MESSAGES_FILTER_ID = -19L;

    static final long COMPOSITE_AUTOMATION_TRAINING_FILTER_ID = -20L;

    static final long BUSINESS_PROCESS_TASK_FILTER_ID = -21L;
    static final long SINGLE_TASK_FILTER_ID = -22L;
    static final long QUALIFICATION_TASK_FILTER_ID = -23L;

    /**
     * These two ids have no PredefinedFilter constant and no entry in PREDEFINED_FILTER_TO_ID.
     */
    static final long CREATED_BY_DATASTORES = -24L;
    static final long CREATED_BY_TRAINING_SETS = -25L;
    static final long COMPOSITE_PROCESSING_FILTER_ID = -26L;

    /**
     * Lies below every fixed id above, leaving a gap between them.
     */
    static final long TIME_FILTER_BASE_ID = -100L;

    /**
     * Constants declared without an argument use the no-argument constructor, so their itemName
     * stays null. Only constants with an item name can be found through get.
     */
    enum PredefinedFilter {
        // Tasks
        DRAFT,
        ACTIVE,
        COMPLETED,
        ANSWERED,
        PROCESSING,
        IDLE,
        MY_TASKS,
        PAUSED,
        ERROR,
        SANDBOX,
        PRODUCTION,
        UNREAD_MESSAGES,

        // Business process task
        COMPOSITE_DRAFT("compositeDraft"),
        COMPOSITE_COMPLETED("compositeCompleted"),
        COMPOSITE_ACTIVE("compositeActive"),
        COMPOSITE_PROCESSING("compositeProcessing"),
        COMPOSITE_ANSWERED("compositeAnswered"),
        COMPOSITE_PAUSED("compositePaused"),
        COMPOSITE_ERROR("compositeErrors"),
        COMPOSITE_UNREAD_MESSAGES("hasNewMessages"),

        COMPOSITE_AUTOMATION_TRAINING("compositeAutomationTraining"),

        // Predefined filter types
        BUSINESS_PROCESS_TASK,
        SINGLE_TASK,
        QUALIFICATION_TASK;

        /**
         * Set only for the constants built with a string, such as "compositeDraft"; null for the
         * rest.
         */
        public String itemName;

        /**
         * Maps an item name to its constant. It holds only the nine constants built with an item
         * name.
         */
        private static final Map<String, PredefinedFilter> lookup;

        static {
            // The static block runs after every constant is constructed, so each itemName is
            // already set here. ImmutableMap's builder rejects null keys and duplicate keys, so
            // only constants with a unique, non-null item name may be added.
            lookup = ImmutableMap.<String, PredefinedFilter>builder()
                    .put(COMPOSITE_DRAFT.itemName, COMPOSITE_DRAFT)
                    .put(COMPOSITE_COMPLETED.itemName, COMPOSITE_COMPLETED)
                    .put(COMPOSITE_ACTIVE.itemName, COMPOSITE_ACTIVE)
                    .put(COMPOSITE_PROCESSING.itemName, COMPOSITE_PROCESSING)
                    .put(COMPOSITE_ANSWERED.itemName, COMPOSITE_ANSWERED)
                    .put(COMPOSITE_PAUSED.itemName, COMPOSITE_PAUSED)
                    .put(COMPOSITE_ERROR.itemName, COMPOSITE_ERROR)
                    .put(COMPOSITE_UNREAD_MESSAGES.itemName, COMPOSITE_UNREAD_MESSAGES)
                    .put(COMPOSITE_AUTOMATION_TRAINING.itemName, COMPOSITE_AUTOMATION_TRAINING)
                    .build();
        }

        PredefinedFilter(String itemName) {
            this.itemName = itemName;
        }

        PredefinedFilter() {
        }

        /**
         * Returns null for any name not registered in lookup, including the task constants' names.
         */
        public static PredefinedFilter get(String itemName) {
            return lookup.get(itemName);
        }
    }

    /**
     * Interface fields are implicitly public, static and final, so this map is built once when the
     * interface is initialized and is shared by all users.
     */
    final static Map<PredefinedFilter, Long> PREDEFINED_FILTER_TO_ID = createPredefinedFilterMapping();

    /**
     * Maps each of the 24 enum constants to its own id. A new constant needs an entry here, or its
     * lookup in PREDEFINED_FILTER_TO_ID returns null.
     */
    static Map<PredefinedFilter, Long> createPredefinedFilterMapping(){
        Map<PredefinedFilter, Long> res = new HashMap<>();
        res.put(PredefinedFilter.DRAFT, DRAFT_FILTER_ID);
        res.put(PredefinedFilter.COMPLETED, COMPLETED_FILTER_ID);
        res.put(PredefinedFilter.ACTIVE, ACTIVE_FILTER_ID);
        res.put(PredefinedFilter.SANDBOX, SANDBOX_FILTER_ID);
        res.put(PredefinedFilter.PRODUCTION, PRODUCTION_FILTER_ID);
        res.put(PredefinedFilter.ANSWERED, ANSWERED_FILTER_ID);
        res.put(PredefinedFilter.MY_TASKS, MY_TASKS_FILTER_ID);
        res.put(PredefinedFilter.ERROR, ERRORS_FILTER_ID);
        res.put(PredefinedFilter.IDLE, IDLE_FILTER_ID);
        res.put(PredefinedFilter.PAUSED, PAUSED_FILTER_ID);
        res.put(PredefinedFilter.PROCESSING, PROCESSING_FILTER_ID);

        res.put(PredefinedFilter.COMPOSITE_COMPLETED, COMPOSITE_COMPLETED_FILTER_ID);
        res.put(PredefinedFilter.COMPOSITE_ACTIVE, COMPOSITE_ACTIVE_FILTER_ID);
        res.put(PredefinedFilter.COMPOSITE_PROCESSING, COMPOSITE_PROCESSING_FILTER_ID);
        res.put(PredefinedFilter.COMPOSITE_ANSWERED, COMPOSITE_ANSWERED_FILTER_ID);
        res.put(PredefinedFilter.COMPOSITE_PAUSED, COMPOSITE_PAUSED_FILTER_ID);
        res.put(PredefinedFilter.COMPOSITE_ERROR, COMPOSITE_ERROR_FILTER_ID);
        res.put(PredefinedFilter.COMPOSITE_DRAFT, COMPOSITE_DRAFT_FILTER_ID);

        res.put(PredefinedFilter.UNREAD_MESSAGES, TASK_WITH_UNREAD_MESSAGES_FILTER_ID);
        res.put(PredefinedFilter.COMPOSITE_UNREAD_MESSAGES, COMPOSITE_WITH_UNREAD_MESSAGES_FILTER_ID);

        res.put(PredefinedFilter.COMPOSITE_AUTOMATION_TRAINING, COMPOSITE_AUTOMATION_TRAINING_FILTER_ID);

        res.put(PredefinedFilter.BUSINESS_PROCESS_TASK, BUSINESS_PROCESS_TASK_FILTER_ID);
        res.put(PredefinedFilter.SINGLE_TASK, SINGLE_TASK_FILTER_ID);
        res.put(PredefinedFilter.QUALIFICATION_TASK, QUALIFICATION_TASK_FILTER_ID);
        return res;
    }

    /**
     * Implementations append to the caller's result list; the return type gives nothing back.
     */
    void addBusinessProcessFilters(FilterTypeEnum filterTypeEnum, Long userId, List<Filter> result);

    void addTaskFilters(FilterTypeEnum filterTypeEnum, Long userId, List<Filter> result);

    void addDashboardFilters(FilterTypeEnum filterTypeEnum, Long userId, List<Filter> result);

    Filter createTaskWithErrorsFilter(FilterTypeEnum filterType);

    /**
     * FilterFactory filters this list by display name to find the Audit default.
     */
    List<Filter> getPredefinedFilters(FilterTypeEnum filterType, Long currentUserId);

    Filter createDraftTaskFilter(FilterTypeEnum filterTypeEnum);

    Filter createPausedTaskFilter(FilterTypeEnum filterTypeEnum);

    Filter createProcessingTaskFilter(FilterTypeEnum filterTypeEnum);

    Filter createIdleTaskFilter(FilterTypeEnum filterTypeEnum);

    /**
     * Returns an Optional, so a predefined filter that is missing yields an empty result.
     */
    Optional<Filter> getFilter(PredefinedFilter predefinedFilter, FilterTypeEnum filterType, Long userId);
}
