package com.zallero.account.model.enums;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Lists that can be filtered. Each type has the base key under which a user's current filter is
 * kept in the preferences, and the date column its predefined time filters work on.
 */
public enum FilterTypeEnum {
    Campaign("filter_campaign", "creatioDate"),
    Run("filter_run_", "startDate"),
    Task("filter_task", "startDate"),
    BusinessProcess("filter_business_process", "startDate"),
    SubmissionResults("filter_submission_results_", "submitTime"),
    WorkerStatistics("filter_worker_statistics", "submitTime"),
    Audit("filter_audit", "creationDate"),
    DataStores("filter_data_stores", "creationDate"),
    DataStoreData("filter_data_store_data", "creationDate"),
    TrainingSets("filter_training_sets", "creationDate");

    /**
     * Types that get no sandbox, production and time filters of their own.
     */
    public static final Set<FilterTypeEnum> NO_BASE_FILTERS_SET_TYPES = Collections.unmodifiableSet(
            EnumSet.of(SubmissionResults, WorkerStatistics, Audit, DataStores, DataStoreData, TrainingSets));

    private final String preferenceKey;

    private final String predefinedFilterColumnName;

    /**
     * Keys are used as given. Changing one leaves preferences stored under the old key unread.
     */
    FilterTypeEnum(String preferenceKey, String predefinedFilterColumnName) {
        this.preferenceKey = preferenceKey;
        this.predefinedFilterColumnName = predefinedFilterColumnName;
    }

    public String getPreferenceKey() {
        return preferenceKey;
    }

    public String getPredefinedFilterColumnName() {
        return predefinedFilterColumnName;
    }
}
