/*
 * Builds the predefined, non-persisted filters offered for each filter type: plain task filters
 * through the task filter factory, composite business-process filters through the composite
 * factory, and time and created-by filters through the general filter factory. Every filter gets a
 * fixed negative id and a display name looked up in the injected message properties. The list
 * builder first adds type-specific filters and then base filters (sandbox, production, time)
 * unless the type opts out. Which optional filters appear depends on the product license flags
 * read from the static license context holder at call time.
 */
package com.dorsadex.service.filter;

import com.zallero.account.model.Filter;
import com.zallero.account.model.FilterItem;
import com.zallero.account.model.enums.FilterItemConditions;
import com.zallero.account.model.enums.FilterItemTypeEnum;
import com.zallero.account.model.enums.FilterTypeEnum;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.dorsadex.model.product.ProductLicenseContextHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class PredefinedFilterService implements IPredefinedFilterService {
    private static final String RUN_STATUS_PREFIX = "run.status.";

    /**
     * Protected rather than private, so subclasses can use it; it builds the generic, time and
     * created-by filters.
     */
    @Autowired
    protected FilterFactory filterFactory;

    @Autowired
    private CompositeTaskFilterFactory compositeTaskFilterFactory;

    @Autowired
    private TaskFilterFactory taskFilterFactory;

    /**
     * Source of every filter display name; Properties.getProperty returns null for a missing key,
     * so a missing entry yields a filter with a null name rather than an error.
     */
    @Autowired
    @Qualifier("applicationMessages")
    private Properties messages;

    @Override
    public List<Filter> getPredefinedFilters(FilterTypeEnum filterType, Long userId) {
        return createPredefinedFilters(filterType, userId);
    }

    @Override
    public Optional<Filter> getFilter(PredefinedFilter predefinedFilter,
                                      FilterTypeEnum filterType, Long currentUserId) {
        // Only these seven composite constants resolve to a filter, each built fresh per call; any
        // other constant falls to default and yields Optional.empty(), and a null argument throws
        // NullPointerException from the switch.
        switch (predefinedFilter) {
            case COMPOSITE_DRAFT:
                return Optional.of(createCompositeDraftTaskFilter(filterType));
            case COMPOSITE_COMPLETED:
                return Optional.of(createCompositeCompletedTaskFilter(filterType));
            case COMPOSITE_PROCESSING:
                return Optional.of(createCompositeProcessingTaskFilter(filterType));
            case COMPOSITE_ACTIVE:
                return Optional.of(createCompositeActiveTaskFilter(filterType));
            case COMPOSITE_PAUSED:
                return Optional.of(createCompositePausedTaskFilter(filterType));
            case COMPOSITE_ERROR:
                return Optional.of(createCompositeTaskWithErrorsFilter(filterType));
            case COMPOSITE_UNREAD_MESSAGES:
                return Optional.of(createCompositeTaskWithUnreadMessagesFilter(filterType));
            default:
                return Optional.empty();
        }
    }

    /**
     * Type-specific filters are added first and base filters last, so callers see that order; an
     * unhandled type still gets base filters unless it is in the no-base set.
     */
    private List<Filter> createPredefinedFilters(FilterTypeEnum filterType, Long userId) {
        List<Filter> filters = new ArrayList<>();
        switch (filterType) {
            case BusinessProcess:
                addBusinessProcessFilters(filterType, userId, filters);
                break;
            case Task:
                addTaskFilters(filterType, userId, filters);
                break;
            case Audit:
                // Audit passes -100 as the id for its time filters, the same id addBaseFilters
                // uses.
                addTimeFilters(filters, FilterTypeEnum.Audit, FilterTypeEnum.Audit.getPredefinedFilterColumnName(), -100L);
                break;
            case DataStores:
                filters.add(createdByMeFilter(filterType, -24,
                        userId,
                        messages.getProperty("predefined.filter.data.stores.my.data.stores")));
                break;
            case TrainingSets:
                filters.add(createdByMeFilter(filterType, -25,
                        userId,
                        messages.getProperty("predefined.filter.automation.training.sets.my")));
                break;
            default:
                break;
        }
        // Base filters are appended after the type-specific ones for every type not in this set.
        if (!FilterTypeEnum.NO_BASE_FILTERS_SET_TYPES.contains(filterType)) {
            addBaseFilters(filters, filterType);
        }
        return filters;
    }


    private Filter createdByMeFilter(FilterTypeEnum filterType, long filterId, Long userId,
                                     String name) {
        Filter filter = filterFactory.createFilter(filterType, filterId, name);
        // Matches records whose createdBy.id is in a one-element list: the value is
        // Arrays.toString of the array, so userId 42 gives "[42]" and a null userId gives
        // "[null]", and the declared class is the Long array's JVM name.
        filter.addFilterItem(new FilterItem("createdBy.id", FilterItemTypeEnum.SELECT_MANY,
                Long[].class.getName(), FilterItemConditions.in, Arrays.toString(new Long[] {userId})));
        return filter;
    }

    /**
     * Appends to a caller-supplied list, which must be mutable; the first eight composite filters
     * are always added, the automation training filter only with an automation license, and the
     * unread-messages filter only outside the express product.
     */
    @Override
    public void addBusinessProcessFilters(FilterTypeEnum filterType, Long userId, List<Filter> filters) {
        filters.add(createCompositeDraftTaskFilter(filterType));
        filters.add(createCompositeCompletedTaskFilter(filterType));
        filters.add(createCompositeActiveTaskFilter(filterType));
        filters.add(createCompositeProcessingTaskFilter(filterType));
        filters.add(createCompositeAnsweredTaskFilter(filterType));
        filters.add(createCompositePausedTaskFilter(filterType));
        filters.add(createCompositeTaskWithErrorsFilter(filterType));
        filters.add(createMyTasksFilter(filterType, userId));
        if(ProductLicenseContextHolder.hasAutomationType()) {
            filters.add(createCompositeAutomationTrainingTaskFilter(filterType));
        }

        if(!ProductLicenseContextHolder.hasExpressType()) {
            filters.add(createCompositeTaskWithUnreadMessagesFilter(filterType));
        }
    }

    /**
     * Dashboard filters come first, then single-task and business-process-task filters; the
     * qualification filter is skipped for the express product.
     */
    @Override
    public void addTaskFilters(FilterTypeEnum filterType, Long userId, List<Filter> filters) {
        addDashboardFilters(filterType, userId, filters);
        filters.add(createSingleTaskFilter(filterType));
        filters.add(createBusinessProcessTaskFilter(filterType));
        if(!ProductLicenseContextHolder.hasExpressType()) {
            filters.add(createQualificationTaskFilter(filterType));
        }
    }

    @Override
    public void addDashboardFilters(FilterTypeEnum filterType, Long userId, List<Filter> filters) {
        filters.add(createDraftTaskFilter(filterType));
        filters.add(createCompletedTaskFilter(filterType));
        filters.add(createActiveTaskFilter(filterType));
        filters.add(createAnsweredTaskFilter(filterType));
        filters.add(createPausedTaskFilter(filterType));
        filters.add(createTaskWithErrorsFilter(filterType));
        filters.add(createProcessingTaskFilter(filterType));
        filters.add(createIdleTaskFilter(filterType));
        filters.add(createMyTasksFilter(filterType, userId));
        if (!ProductLicenseContextHolder.hasExpressType()) {
            filters.add(createTaskWithUnreadMessagesFilter(filterType, userId));
        }
    }

    private void addTimeFilters(List<Filter> filters, FilterTypeEnum filterType,
                                String columnName,
                                Long id) {
        filters.addAll(filterFactory.createTimeFilters(filterType, columnName, id));
    }

    private void addBaseFilters(List<Filter> filters, FilterTypeEnum filterType) {
        // Sandbox and production filters are left out for the express product, while the time
        // filters are added regardless.
        if (!ProductLicenseContextHolder.hasExpressType()) {
            filters.add(createSandboxTaskFilter(filterType));
            filters.add(createProductionTaskFilter(filterType));
        }
        addTimeFilters(filters, filterType, filterType.getPredefinedFilterColumnName(), -100L);
    }

    /**
     * Shares id -7 across filter types; only the label differs, choosing the business-process
     * wording when the type is BusinessProcess.
     */
    private Filter createMyTasksFilter(FilterTypeEnum filterType, Long userId) {
        String name = FilterTypeEnum.BusinessProcess == filterType ?
                messages.getProperty("predefined.filter.task.my.business.processes") :
                messages.getProperty("predefined.filter.task.my.tasks");
        return taskFilterFactory.createMyTasksFilter(filterType, -7, userId, name);
    }

    private Filter createProductionTaskFilter(FilterTypeEnum filterType) {
        return taskFilterFactory.createProductionTaskFilter(filterType, -5, messages.getProperty("PRODUCTION"));
    }

    private Filter createActiveTaskFilter(FilterTypeEnum filterType) {
        return taskFilterFactory.createActiveTaskFilter(filterType, -3, messages.getProperty("ACTIVE"));
    }

    private Filter createSandboxTaskFilter(FilterTypeEnum filterType) {
        return taskFilterFactory.createSandboxTaskFilter(filterType, -4, messages.getProperty("SANDBOX"));
    }

    private Filter createAnsweredTaskFilter(FilterTypeEnum filterType) {
        return taskFilterFactory.createAnsweredTaskFilter(filterType, -6, messages.getProperty("ANSWERED"));
    }

    /**
     * Ids in this class run from -1 to -26, each literal used by a single builder method, so a new
     * predefined filter needs an id not already taken here.
     */
    @Override
    public Filter createDraftTaskFilter(FilterTypeEnum filterType) {
        // The message key is the run-status prefix followed by the enum constant's string form, so
        // the label tracks the run status name.
        return taskFilterFactory.createDraftTaskFilter(filterType, -1, messages.getProperty(RUN_STATUS_PREFIX + RunStatusEnum.DRAFT));
    }

    @Override
    public Filter createTaskWithErrorsFilter(FilterTypeEnum filterType) {
        return taskFilterFactory.createTaskWithErrorsFilter(filterType, -8, messages.getProperty("predefined.task.filter.errors"));
    }

    private Filter createCompletedTaskFilter(FilterTypeEnum filterType) {
        return taskFilterFactory.createCompletedTaskFilter(filterType, -2, messages.getProperty(RUN_STATUS_PREFIX + RunStatusEnum.COMPLETED));
    }

    @Override
    public Filter createPausedTaskFilter(FilterTypeEnum filterType) {
        return taskFilterFactory.createPausedTaskFilter(filterType, -10, messages.getProperty("predefined.task.filter.paused"));
    }

    @Override
    public Filter createProcessingTaskFilter(FilterTypeEnum filterType) {
        return taskFilterFactory.createProcessingTaskFilter(filterType, -11, messages.getProperty("predefined.task.filter.processing"));
    }

    @Override
    public Filter createIdleTaskFilter(FilterTypeEnum filterType) {
        return taskFilterFactory.createIdleTaskFilter(filterType, -9, messages.getProperty("predefined.task.filter.idle"));
    }

    private Filter createBusinessProcessTaskFilter(FilterTypeEnum filterType) {
        return taskFilterFactory.createBusinessProcessTaskFilter(filterType, -21, messages.getProperty("predefined.task.filter.business.process.task"));
    }

    private Filter createSingleTaskFilter(FilterTypeEnum filterType) {
        return taskFilterFactory.createSingleTaskFilter(filterType, -22, messages.getProperty("predefined.task.filter.single.task"));
    }


    private Filter createQualificationTaskFilter(FilterTypeEnum filterType) {
        return taskFilterFactory.createQualificationTaskFilter(filterType, -23, messages.getProperty("predefined.task.filter.qualification.task"));
    }

    private Filter createTaskWithUnreadMessagesFilter(FilterTypeEnum filterType, Long userId) {
        return taskFilterFactory.createTaskWithUnreadMessagesFilter(filterType,
                -18,
                messages.getProperty("predefined.task.filter.unread_messages"),
                userId);
    }

    /**
     * Composite filters pass their PredefinedFilter constant to the factory, the same constants
     * getFilter switches on to rebuild a single filter.
     */
    private Filter createCompositeTaskWithUnreadMessagesFilter(FilterTypeEnum filterType) {
        return compositeTaskFilterFactory.createBusinessProcessFilter(
                filterType, -19,
                messages.getProperty("predefined.task.filter.unread_messages"),
                PredefinedFilter.COMPOSITE_UNREAD_MESSAGES);
    }

    private Filter createCompositeTaskWithErrorsFilter(FilterTypeEnum filterType) {
        return compositeTaskFilterFactory.createBusinessProcessFilter(
                filterType, -16,
                messages.getProperty("predefined.task.filter.errors"),
                PredefinedFilter.COMPOSITE_ERROR);
    }

    private Filter createCompositePausedTaskFilter(FilterTypeEnum filterType) {
        return compositeTaskFilterFactory.createBusinessProcessFilter(
                filterType, -15,
                messages.getProperty("predefined.task.filter.paused"),
                PredefinedFilter.COMPOSITE_PAUSED);
    }

    private Filter createCompositeAnsweredTaskFilter(FilterTypeEnum filterType) {
        return compositeTaskFilterFactory.createBusinessProcessFilter(
                filterType, -14,
                messages.getProperty("predefined.task.filter.answered"),
                PredefinedFilter.COMPOSITE_ANSWERED);
    }

    private Filter createCompositeProcessingTaskFilter(FilterTypeEnum filterType) {
        return compositeTaskFilterFactory.createBusinessProcessFilter(
                filterType, -26,
                messages.getProperty("predefined.task.filter.processing"),
                PredefinedFilter.COMPOSITE_PROCESSING);
    }

    private Filter createCompositeActiveTaskFilter(FilterTypeEnum filterType) {
        return compositeTaskFilterFactory.createBusinessProcessFilter(
                filterType, -13,
                messages.getProperty("predefined.task.filter.active"),
                PredefinedFilter.COMPOSITE_ACTIVE);
    }

    private Filter createCompositeCompletedTaskFilter(FilterTypeEnum filterType) {
        // Reuses the run-status message key, so the composite and plain completed filters share a
        // label but differ in id (-12 versus -2).
        return compositeTaskFilterFactory.createBusinessProcessFilter(
                filterType, -12,
                messages.getProperty(RUN_STATUS_PREFIX + RunStatusEnum.COMPLETED),
                PredefinedFilter.COMPOSITE_COMPLETED);
    }

    private Filter createCompositeDraftTaskFilter(FilterTypeEnum filterType) {
        return compositeTaskFilterFactory.createBusinessProcessFilter(
                filterType, -17,
                messages.getProperty(RUN_STATUS_PREFIX + RunStatusEnum.DRAFT),
                PredefinedFilter.COMPOSITE_DRAFT);
    }

    private Filter createCompositeAutomationTrainingTaskFilter(FilterTypeEnum filterType) {
        // Added only when the license has the automation type; id -20 is not reachable through
        // getFilter.
        return compositeTaskFilterFactory.createBusinessProcessFilter(
                filterType,
                -20,
                messages.getProperty("cognitive.bot.training"),
                PredefinedFilter.COMPOSITE_AUTOMATION_TRAINING);
    }

}
