package com.zallero.crowdcontrol.service.task;

import com.zallero.crowdcontrol.controller.task.composite.dto.CompositeTaskInfo;
import com.zallero.crowdcontrol.task.dto.TaskInfo;
import com.zallero.crowdcontrol.workflow.designer.model.GraphModelCache;
import com.zallero.requester.dto.RunCostStatisticsDTO;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunDescription;
import com.zallero.dorsadex.model.mes.Workforce;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Interface for services that prepare information about task or CML task and to estimate time of a task completion.
 */
public interface ITaskInfoService {

    /**
     * Prepares registered task's information for the specified task.
     * Updates statistic of task according last calculation and takes relation types into account.
     *
     * @param run - task, to the statistic of which we want to evaluate and evaluate
     * @return {@code TaskInfo} object with all necessary (partial) information
     */
    TaskInfo prepareTaskInfo(Run run);

    /**
     * Prepares registered CML task's information.
     * Updates statistic of task according last calculation and takes relation types into account.
     *
     * @param run             - task, to the statistic of which we want to evaluate and evaluate
     * @param graphModelCache It is full actual cache of all available GraphModel copies
     * @return {@code CompositeTaskInfo} object with all necessary (partial) information
     */
    CompositeTaskInfo prepareCompositeTaskInfo(Run run, GraphModelCache graphModelCache);

    /**
     * Get all data from BP executors which has this compositeId.
     * Update partial top level data. For example it thinks, that input and output records are equal.
     * Join data to relation types with preparing statistic data.
     *
     * @param statisticList runs data for analysis
     * @param compositeId
     * @param updateAll if we need recalculate all statistic or update top level data only
     */
    void fillAggregatedCompositeTaskInfo(List<Run> statisticList, Long compositeId, boolean updateAll);

    /**
     * Computes how much assignments even not started.
     *
     * @param statisticDTO Input statistic of task execution model
     * @return how much assignments even not started
     */
    Long calculateRemainingAssignments(RunCostStatisticsDTO statisticDTO);

    /**
     * Computes how much it costs to complete all created but not started assignments using parameters of given {@code statisticDTO} only.
     *
     * @param statisticDTO Input statistic of task execution model
     * @return estimated payment
     */
    BigDecimal calculateEstimatedPayment(RunCostStatisticsDTO statisticDTO);

    /**
     * Computes how much it costs to complete all created but not started assignments.
     * Use more accurate service's fee from {@link RunDescription#getFees()} when it's present.
     *
     * @param statisticDTO Input statistic of task execution model
     * @param run          task execution model
     * @return estimated payment or {@code null} when there is no {@link RunDescription#getIntegrationCode()} in the given {@code run}
     * @see #calculateEstimatedPayment(RunCostStatisticsDTO)
     */
    BigDecimal calculateEstimatedPayment(RunCostStatisticsDTO statisticDTO, Run run);

    /**
     * Computes approximate time and date of task completion.
     *
     * @param remainingTime Time left until task completion
     * @return Approximate task completion time and date
     */
    Date calculateCompletionDate(long remainingTime);

    /**
     * Calculates service fee and charged fee for the given task.
     *
     * @param taskId
     * @return Map with account charged fee (under {@code Task.CHARGED_FEE_KEY}) and service fee (under {@code Task.SERVICE_FEE_KEY})
     */
    Map<Long, Double> calculateTaskFee(Long taskId);

    /**
     * Same result map as the taskId overload, keyed by Task.CHARGED_FEE_KEY and
     * Task.SERVICE_FEE_KEY, worked out from a Question.
     */
    Map<Long, Double> calculateTaskFee(Question question);

    /**
     * Calculates service fee and charged fee for the given task's data
     *
     * @param question  Question, which describes the task
     * @param workforce Workforce which works on the given task
     * @param taskCount How much tasks in the given .csv data. Corresponds to incoming fee value
     * @return Map with account charged fee (under {@code Task.CHARGED_FEE_KEY}) and service fee (under {@code Task.SERVICE_FEE_KEY})
     */
    Map<Long, Double> calculateTaskFee(Question question, Workforce workforce, int taskCount);

    /**
     * Calculates service fee and charged fee for the given task's data
     *
     * @param description   RunDescription
     * @param budget        Incoming fee for every single hit
     * @param hitDataCount  Hits count
     *
     * @return Map with account charged fee (under {@code Task.CHARGED_FEE_KEY}) and service fee (under {@code Task.SERVICE_FEE_KEY})
     */
    Map<Long, Double> calculateTaskFee(RunDescription description, long budget, int hitDataCount);

}
