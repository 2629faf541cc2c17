/*
 * Works out, for each run, which automation facts hold: a job is in progress, automation is
 * configured, a recommendation exists, or a recommendation has experiment data.
 * getAutomationSetupData or getAutomationSetupDataForComposite first walks the runs' active
 * campaigns into two maps: one from (campaign UUID, use case id) to AutomationConfig, and one from
 * campaign UUID to run ids. The init methods then read these maps and add run ids to the DTO's
 * sets in place. The public checks read those sets, and getAutomationStatus ranks them into one
 * AutomationStatus for each run.
 */
package com.zallero.requester.service.automation.impl;

import com.zallero.requester.dto.AutomationAggregationInfoDTO;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.StepDescription;
import com.zallero.requester.model.automation.AutomationConfig;
import com.zallero.requester.model.automation.AutomationRecommendation;
import com.zallero.requester.model.enums.AutomationStatus;
import com.zallero.requester.service.automation.IAutomationAggregationInfoService;
import com.zallero.requester.service.automation.IAutomationService;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.run.IRunService;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AutomationAggregationInfoService implements IAutomationAggregationInfoService {

    private final IAutomationService automationService;
    private final ICampaignService campaignService;
    private final IRunService runService;

    @Autowired
    public AutomationAggregationInfoService(IAutomationService automationService, ICampaignService campaignService, IRunService runService) {
        this.automationService = automationService;
        this.campaignService = campaignService;
        this.runService = runService;
    }

    /**
     * Returns a DTO whose four run-id sets are filled from the runs' campaigns. includeChildren
     * makes every run count as a task whose children are added too. Without it, composite runs are
     * looked up through their campaign in the database.
     */
    @Override
    @Transactional
    public AutomationAggregationInfoDTO getAutomationAggregationInfo(List<Run> runs, boolean includeChildren) {

        AutomationAggregationInfoDTO automationAggregationInfoDTO = new AutomationAggregationInfoDTO();

        // A null or empty list returns the DTO with nothing added, so every later status lookup
        // falls through to NO_AUTOMATION.
        if (CollectionUtils.isEmpty(runs)) {
            return automationAggregationInfoDTO;
        }

        // The maps are built once and shared by all four init steps, so the service calls are not
        // repeated for each flag.
        AutomationSetupData automationSetupData = getAutomationSetupData(runs, includeChildren);

        initAutomationInProgress(automationSetupData, automationAggregationInfoDTO.getAutomationInProgress());

        initAutomationConfigured(automationSetupData, automationAggregationInfoDTO.getAutomationConfigured());

        initAutomationRecommendationExists(automationSetupData, automationAggregationInfoDTO.getAutomationRecommendationExists());

        initAutomationRecommendationNotEmpty(automationSetupData, automationAggregationInfoDTO.getAutomationRecommendationNotEmpty());

        return automationAggregationInfoDTO;

    }

    /**
     * Only the map's keys, the root run ids, are used. Each run is reloaded eagerly and handled as
     * a composite run, and only the configured and recommendation sets are filled.
     */
    @Override
    public boolean hasAutomatedRootRuns(Map<Long, Map<String, StepDescription>> rootRunIdsToStepDescriptionMaps) {
        AutomationAggregationInfoDTO automationAggregationInfoDTO = new AutomationAggregationInfoDTO();

        if (rootRunIdsToStepDescriptionMaps.isEmpty()) {
            return false;
        }

        AutomationSetupData automationSetupData = getAutomationSetupDataForComposite(rootRunIdsToStepDescriptionMaps);
        initAutomationConfigured(automationSetupData, automationAggregationInfoDTO.getAutomationConfigured());

        initAutomationRecommendationExists(automationSetupData, automationAggregationInfoDTO.getAutomationRecommendationExists());

        return isAutomated(automationAggregationInfoDTO);

    }

    /**
     * The step description maps are ignored, and one runService.getByIdEager call is made for each
     * root run id.
     */
    private AutomationSetupData getAutomationSetupDataForComposite(Map<Long, Map<String, StepDescription>> rootRunIdToStepDescription) {
        Map<CampaignAutomationKey, AutomationConfig> campaignAutomationSetupMap = new HashMap<>();
        Map<String, Set<Long>> campaignUUIDRunIdMap = new HashMap<>();

        rootRunIdToStepDescription
                .forEach((key, value) -> processCompositeRun(campaignAutomationSetupMap, campaignUUIDRunIdMap, runService.getByIdEager(key)));

        return new AutomationSetupData(campaignAutomationSetupMap, campaignUUIDRunIdMap);
    }

    /**
     * Intersects a copy, so the DTO's configured set stays unchanged. For example, configured {1,
     * 2} and recommended {2, 3} leave {2}, which gives true.
     */
    private boolean isAutomated(AutomationAggregationInfoDTO automationAggregationInfoDTO) {
        Set<Long> intersection = Sets.newHashSet(automationAggregationInfoDTO.getAutomationConfigured());
        intersection.retainAll(automationAggregationInfoDTO.getAutomationRecommendationExists());
        return !intersection.isEmpty();
    }

    /**
     * Needs both facts: the run is configured and a recommendation exists for its campaign.
     */
    @Override
    public boolean isAutomationAvailable(Long runId, AutomationAggregationInfoDTO automationAggregationInfoDTO) {
        return isTrainingAvailable(runId, automationAggregationInfoDTO) && automationAggregationInfoDTO.getAutomationRecommendationExists()
                .contains(runId);
    }

    /**
     * Like isAutomationAvailable, but checks the in-progress set in place of the recommendation
     * set.
     */
    @Override
    public boolean isEvaluationInProcess(Long runId, AutomationAggregationInfoDTO automationAggregationInfoDTO) {
        return isTrainingAvailable(runId, automationAggregationInfoDTO) && automationAggregationInfoDTO.getAutomationInProgress().contains(runId);
    }

    @Override
    public boolean isTrainingAvailable(Long runId, AutomationAggregationInfoDTO automationAggregationInfoDTO) {
        return automationAggregationInfoDTO.getAutomationConfigured().contains(runId);
    }

    /**
     * Machine tasks are skipped. Collecting into a set merges runs that share a status, so the
     * result holds at most one entry per status, and an empty list gives an empty set.
     */
    @Override
    public Set<AutomationStatus> getAutomationStatuses(AutomationAggregationInfoDTO automationInfo, List<Run> instances) {
        return instances.stream().filter(i -> !i.isMachineTask()).map(instance -> getAutomationStatus(automationInfo, instance.getId()))
                .collect(Collectors.toSet());
    }

    /**
     * Builds the info for this one run without children, then ranks its status unless it is a
     * machine task.
     */
    @Override
    public Set<AutomationStatus> extractAutomationStatusesForManualTask(@NotNull Run manualTask) {
        List<Run> runs = Collections.singletonList(manualTask);
        AutomationAggregationInfoDTO automationAggregationInfo = getAutomationAggregationInfo(runs, false);
        if (automationAggregationInfo != null) {
            return getAutomationStatuses(automationAggregationInfo, runs);
        }
        return Collections.emptySet();
    }

    /**
     * Checks run from strongest to weakest. A configured run that has a recommendation is
     * AUTOMATION_AVAILABLE even while a job is in progress, because that check comes first.
     */
    @Override
    public AutomationStatus getAutomationStatus(AutomationAggregationInfoDTO automationInfo, Long runId) {
        if (isAutomationAvailable(runId, automationInfo)) {
            return AutomationStatus.AUTOMATION_AVAILABLE;
        }
        if (isEvaluationInProcess(runId, automationInfo)) {
            return AutomationStatus.EVALUATION_PROGRESS;
        }
        if (isTrainingAvailable(runId, automationInfo)) {
            return AutomationStatus.EVALUATION_AVAILABLE;
        }
        return AutomationStatus.NO_AUTOMATION;
    }

    private AutomationSetupData getAutomationSetupData(List<Run> runs, boolean includeChildren) {

        Map<CampaignAutomationKey, AutomationConfig> campaignAutomationSetupMap = new HashMap<>();
        Map<String, Set<Long>> campaignUUIDRunIdMap = new HashMap<>();

        for (Run run : runs) {
            // A composite run without a description adds nothing when children are excluded.
            if (run.isComposite() && !includeChildren) {
                if (run.getDescription() != null) {
                    processCompositeRun(campaignAutomationSetupMap, campaignUUIDRunIdMap, run);
                }
            } else {
                processTask(includeChildren, campaignAutomationSetupMap, campaignUUIDRunIdMap, run);
            }
        }

        return new AutomationSetupData(campaignAutomationSetupMap, campaignUUIDRunIdMap);
    }

    /**
     * Records each run, and also its children when includeChildren is set, whose active campaign
     * has an AutomationConfig. Each active campaign must be non-null, because its config is read
     * directly.
     */
    private void processTask(boolean includeChildren, Map<CampaignAutomationKey, AutomationConfig> campaignAutomationSetupMap,
            Map<String, Set<Long>> campaignUUIDRunIdMap, Run run) {
        List<Run> runWinChildren = new ArrayList<>();
        runWinChildren.add(run);
        if (includeChildren)
            runWinChildren.addAll(run.getChildren());
        for (Run childRun : runWinChildren) {
            AutomationConfig automationConfig = childRun.getActiveCampaign().getAutomationConfig();
            if (automationConfig != null) {
                String campaignUUID = childRun.getActiveCampaign().getUuid();
                // Runs whose campaigns share a UUID and a use case id map to one key, so the last
                // config put wins.
                campaignAutomationSetupMap.put(new CampaignAutomationKey(campaignUUID, automationConfig.getUseCase().getId()), automationConfig);
                addRunIdToMap(campaignUUIDRunIdMap, childRun.getId(), campaignUUID);
            }
        }
    }

    /**
     * Reloads the run by UUID with "campaignMap" and reads its campaign through campaignService.
     * Only human campaigns with a config are recorded, under the run id of the passed-in run.
     */
    private void processCompositeRun(Map<CampaignAutomationKey, AutomationConfig> campaignAutomationSetupMap,
            Map<String, Set<Long>> campaignUUIDRunIdMap, Run run) {
        Run runFromDatabase = runService.getByUUID(run.getUuid(), "campaignMap");
        Campaign activeCampaign = campaignService.getById(runFromDatabase.getActiveCampaign().getId());
        if (activeCampaign.isHuman()) {
            AutomationConfig automationConfig = activeCampaign.getAutomationConfig();
            if (automationConfig != null) {
                addRunIdToMap(campaignUUIDRunIdMap, run.getId(), activeCampaign.getUuid());
                campaignAutomationSetupMap
                        .put(new CampaignAutomationKey(activeCampaign.getUuid(), automationConfig.getUseCase().getId()), automationConfig);
            }
        }
    }

    private void initAutomationInProgress(AutomationSetupData automationSetupData, Set<Long> automationInProgress) {
        Set<CampaignAutomationKey> campaignUUIDSet = automationSetupData.campaignAutomationSetupMap.keySet();
        // The UUIDs come from keys, so one campaign stored under two use case ids appears twice in
        // the array.
        String[] campaignUUIDs = campaignUUIDSet.stream().map(CampaignAutomationKey::getCampaignUUID).toArray(String[]::new);
        Map<String, Boolean> inProgressStatusMap = automationService.hasJobInProgressStatus(campaignUUIDs);
        for (String campaignUUID : inProgressStatusMap.keySet()) {
            Boolean inProgress = inProgressStatusMap.get(campaignUUID);
            // A null or false answer from the service counts as not in progress.
            if (inProgress != null && inProgress) {
                automationInProgress.addAll(automationSetupData.campaignUUIDRunIdMap.get(campaignUUID));
            }
        }
    }

    private void initAutomationConfigured(AutomationSetupData automationSetupData, Set<Long> automationConfigured) {
        for (Map.Entry<CampaignAutomationKey, AutomationConfig> entry : automationSetupData.campaignAutomationSetupMap.entrySet()) {
            // Each key's campaign UUID was registered together with at least one run id, so this
            // lookup finds a set.
            automationConfigured.addAll(automationSetupData.campaignUUIDRunIdMap.get(entry.getKey().getCampaignUUID()));
        }
    }

    /**
     * A recommendation counts only when it has an automation probability. Run ids are looked up
     * under the config's original campaign UUID, not under the key's campaign UUID.
     */
    private void initAutomationRecommendationExists(AutomationSetupData automationSetupData, Set<Long> automationRecommendationExists) {
        for (Map.Entry<CampaignAutomationKey, AutomationConfig> entry : automationSetupData.campaignAutomationSetupMap.entrySet()) {
            AutomationConfig automationConfig = entry.getValue();
            if (automationConfig.getAutomationRecommendation() != null && automationConfig.getAutomationRecommendation()
                    .getAutomationProbability() != null) {
                automationRecommendationExists
                        .addAll(automationSetupData.campaignUUIDRunIdMap.get(automationConfig.getOriginalCampaign().getUuid()));
            }
        }
    }

    private void initAutomationRecommendationNotEmpty(AutomationSetupData automationSetupData, Set<Long> automationRecommendationNotEmpty) {
        for (Map.Entry<CampaignAutomationKey, AutomationConfig> entry : automationSetupData.campaignAutomationSetupMap.entrySet()) {
            AutomationConfig automationConfig = entry.getValue();
            if (automationConfig.getAutomationRecommendation() != null && automationConfig.getAutomationRecommendation()
                    .getAutomationProbability() != null) {
                AutomationRecommendation recommendation = automationConfig.getAutomationRecommendation();
                // Beyond the probability, both experiment group and experiment id must be set, so
                // this set is a subset of the recommendation set.
                if (recommendation.getExperimentGroup() != null && recommendation.getExperimentId() != null) {
                    automationRecommendationNotEmpty
                            .addAll(automationSetupData.campaignUUIDRunIdMap.get(automationConfig.getOriginalCampaign().getUuid()));
                }
            }
        }
    }

    /**
     * Creates the set on first use. A run id added twice stays once.
     */
    private void addRunIdToMap(Map<String, Set<Long>> campaignUUIDRunIdMap, Long runId, String campaignUUID) {
        if (!campaignUUIDRunIdMap.containsKey(campaignUUID)) {
            campaignUUIDRunIdMap.put(campaignUUID, new HashSet<>());
        }
        campaignUUIDRunIdMap.get(campaignUUID).add(runId);
    }

    /**
     * Holds the two maps from one setup pass so the init methods read the same data.
     */
    private class AutomationSetupData {
        Map<CampaignAutomationKey, AutomationConfig> campaignAutomationSetupMap;
        Map<String, Set<Long>> campaignUUIDRunIdMap;

        AutomationSetupData(
                Map<CampaignAutomationKey, AutomationConfig> campaignAutomationSetupMap,
                Map<String, Set<Long>> campaignUUIDRunIdMap) {
            this.campaignAutomationSetupMap = campaignAutomationSetupMap;
            this.campaignUUIDRunIdMap = campaignUUIDRunIdMap;
        }
    }

    /**
     * Map key of campaign UUID and use case id, so one campaign with two use cases yields two
     * config entries.
     */
    private class CampaignAutomationKey {
        private String campaignUUID;
        private Long useCaseId;

        CampaignAutomationKey(String campaignUUID, Long useCaseId) {
            this.campaignUUID = campaignUUID;
            this.useCaseId = useCaseId;
        }

        public String getCampaignUUID() {
            return campaignUUID;
        }

        public Long getUseCaseId() {
            return useCaseId;
        }

        /**
         * Two keys are equal when both fields match, with nulls matching nulls. getClass rules out
         * subclasses.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            CampaignAutomationKey that = (CampaignAutomationKey) o;
            return Objects.equals(campaignUUID, that.campaignUUID) && Objects.equals(useCaseId, that.useCaseId);
        }

        /**
         * Hashes the same two fields equals compares, which keeps HashMap lookups consistent.
         */
        @Override
        public int hashCode() {
            return Objects.hash(campaignUUID, useCaseId);
        }
    }
}
