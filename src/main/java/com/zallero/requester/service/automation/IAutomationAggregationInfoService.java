package com.zallero.requester.service.automation;

import com.zallero.requester.dto.AutomationAggregationInfoDTO;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.StepDescription;
import com.zallero.requester.model.enums.AutomationStatus;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

public interface IAutomationAggregationInfoService {

    /**
     * The aggregated flag selects whether the runs are combined into a single result.
     */
    AutomationAggregationInfoDTO getAutomationAggregationInfo(List<Run> runs, boolean aggregated);

    /**
     * The map is keyed by run id, and each value maps a step name to its description.
     */
    boolean hasAutomatedRootRuns(Map<Long, Map<String, StepDescription>> stepDescriptionMap);

    /**
     * Check if automation is enabled to use
     *
     * @param campaignId
     * @param aggregationInfo
     * @return
     */
    boolean isAutomationAvailable(Long campaignId, AutomationAggregationInfoDTO aggregationInfo);

    /**
     * Check if there is a model which is waiting for verdict that can be extracted automatically
     *
     * @param campaignId
     * @param aggregationInfo
     * @return
     */
    boolean isEvaluationInProcess(Long campaignId, AutomationAggregationInfoDTO aggregationInfo);

    /**
     * Check if training is avalable for selected campaign
     *
     * @param campaignId
     * @param aggregationInfo
     * @return
     */
    boolean isTrainingAvailable(Long campaignId, AutomationAggregationInfoDTO aggregationInfo);

    /**
     * Extract automation statuses for manual tasks
     *
     * @param root campaign
     * @return set of automation statuses
     */
    Set<AutomationStatus> extractAutomationStatusesForManualTask(@NotNull Run root);

    /**
     * Extract differentiated automation status
     *
     * @param aggregationInfo {@link AutomationAggregationInfoDTO}
     * @param campaignId      campaign ID
     * @return {@link AutomationStatus}
     */
    AutomationStatus getAutomationStatus(AutomationAggregationInfoDTO aggregationInfo, Long campaignId);

    /**
     * Extract automation statuses based on aggregation info
     *
     * @param aggregationInfo {@link AutomationAggregationInfoDTO}
     * @param terminalNodes   list of terminal runs (for bp)
     * @return set of @{@link AutomationStatus}
     */
    Set<AutomationStatus> getAutomationStatuses(AutomationAggregationInfoDTO aggregationInfo, List<Run> terminalNodes);
}
