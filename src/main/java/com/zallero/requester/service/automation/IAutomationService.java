package com.zallero.requester.service.automation;

import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.StepDescription;
import com.zallero.requester.model.automation.AutomationConfig;
import com.zallero.requester.service.automation.exception.AutomationException;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IAutomationService {

    /**
     *  Prepare and initiate the launch of automated training (or re-training)
     *
     * @param pipelineId process id for training
     * @param trainNewAutomation
     * @param runSynchronously
     * @param isManual
     * @return
     */
    List<Run> startAutomationBusinessProcessLearning(Long pipelineId, boolean trainNewAutomation, boolean runSynchronously,
                                                     boolean isManual);

    /**
     * Check if campaign assignments can be used for auto suggestions and training
     * @param campaignId campaign
     * @return false if data for training is absent or training is prohibited
     */
    boolean isAutomationRecommendationEnabled(Long campaignId);

    /**
     * Same check as isAutomationRecommendationEnabled, taken from a run that may be either a
     * business process or a single task.
     */
    boolean isAutomationRecommendationEnabledBPorTask(Run run);

    /**
     * Get Available automation model version from external WF service
     *
     * @param run
     * @param hyperModel
     * @return automation model version
     */
    String getAvailableAutomationModelVersion(Run run, boolean hyperModel) throws AutomationException;

    /**
     *  Get all SuggectedTags for manual Task from task Result automation config
     * @param results
     * @param task
     * @return
     */
    Boolean getSuggestedTagsForTask(Run results, StepDescription task);

    /**
     *
     * @param rule
     * @param config
     * @return true if automation configuration needs to be persisted
     */
    boolean setupRuleConditions(BusinessRule rule, AutomationConfig config);

    /**
     * Varargs: the result maps each given model name to whether a job for it is still in progress.
     */
    Map<String, Boolean> hasJobInProgressStatus(String ... modelName);

    /**
     * Calculate unique hashes for training data
     * @param evalBaseId Campaign ID
     * @return HashSet of Hashed text values of assignments data
     */
    Set<String> calculateUniqueRecordHashes(long evalBaseId);

    /**
     * Returns map of already calculated threshold values
     * @param campaignId
     * @return map of threshold values for current campaign
     * @throws AutomationException
     */
    Map<String, Integer> getModelThresholdValues(Long campaignId) throws AutomationException;
}
