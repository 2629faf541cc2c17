/*
 * Serves the composite (business process) task screens. Run setup, copying, gold data and cost are
 * handed to dedicated services, and the other operations go to campaign, run, workforce and
 * automation services. isStructureChanged compares two saved workflow XML graphs in stages: a
 * textual check first, then rule counts, task cells and link cells, each sorted so that element
 * order does not matter. findStepsWithMissingCrowdPrices walks the step descriptions and, for each
 * human step of the composite campaign, reports the enabled crowds that have no price. The
 * automation methods rewrite conditions in AUTOMATION_RESULT rules of the run's campaign and
 * return the UUIDs of the rules they changed.
 */
package com.zallero.crowdcontrol.service.task.composite.impl;

import com.zallero.crowdcontrol.controller.rule.RuleName;
import com.zallero.crowdcontrol.service.task.TaskService;
import com.zallero.crowdcontrol.service.task.composite.ICompositeCopyRunService;
import com.zallero.crowdcontrol.service.task.composite.ICompositeTaskRunService;
import com.zallero.crowdcontrol.service.task.composite.ICompositeTaskService;
import com.zallero.crowdcontrol.workflow.designer.model.IGraphModel;
import com.zallero.crowdcontrol.workflow.designer.util.WorkflowDesignerUtil;
import com.zallero.objective.impl.RuleUtils;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.StepDescription;
import com.zallero.requester.model.automation.AutomationConfig;
import com.zallero.requester.service.automation.IAutomationService;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.file.dto.ExtendedFileData;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IAutomationConfigService;
import com.zallero.requester.util.CrowdPriceUtils;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.dorsadex.model.task.CrowdPrice;
import com.zallero.dorsadex.utils.CampaignStructureUtils;
import com.zallero.dorsadex.utils.MxGraphUtil;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.mxgraph.model.mxCell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CompositeTaskService extends TaskService implements ICompositeTaskService {
    private static final Logger logger = LoggerFactory.getLogger(CompositeTaskService.class);

    @Autowired
    private ICampaignService campaignService;
    @Autowired
    private IRunService runService;
    @Autowired
    private IAutomationService automationService;
    @Autowired
    private IAutomationConfigService automationConfigService;
    @Autowired
    private ICompositeCopyRunService compositeCopyRunService;
    @Autowired
    private ICompositeTaskRunService compositeTaskRunService;

    /**
     * Finds machine configuration by specified predicate.
     * Returns first found machine configuration.
     * Returns {@code null} if machine configuration was not found by specified predicate.
     *
     * @param campaignMaps all steps of the Business Process
     * @param condition    predicate which tests machine configurations
     * @return found machine configuration
     */
    private static MachineConfig findFirstMachineConfig(List<CampaignMap> campaignMaps, Predicate<MachineConfig> condition) {
        if (campaignMaps == null) {
            return null;
        }
        for (CampaignMap campaignMap : campaignMaps) {
            Campaign campaign = campaignMap.getCampaign();
            if (campaign.isMachine()) {
                MachineConfig machineConfig = campaign.getMachineConfig();
                if (condition != null && !condition.test(machineConfig)) {
                    continue;
                }
                return machineConfig;
            }
        }
        return null;
    }

    @Override
    @Transactional(readOnly = true)
    public Run initRun(String runUUID, Boolean ignoreFilters) {
        return compositeTaskRunService.initRun(runUUID, ignoreFilters);
    }

    @Override
    @Transactional
    public Run saveRunWithActualStatusUpdate(Run run) {
        // For a run that is already stored, status, business process status and files are reloaded
        // from the database, so any values the caller set for these are discarded and only the
        // other edits are saved.
        if (run.getId() != null) {
            Run persistedRun = runService.getById(run.getId());
            run.setStatus(persistedRun.getStatus());
            run.setBusinessProcessStatus(persistedRun.getBusinessProcessStatus());
            run.setFiles(persistedRun.getFiles());
        }

        // update business process (composite campaign) step description.
        Campaign compositeCampaign = run.getCampaign();
        // The composite campaign is given the run's current step description and saved before the
        // run itself, so both hold the same steps. The run's campaign and description must be
        // non-null.
        String rootRunStepDescription = run.getDescription().getStepDescription();
        compositeCampaign.setStepDescription(rootRunStepDescription);
        campaignService.saveOrUpdate(compositeCampaign);
        logger.debug("Updated campaign '{}' actual step description by values from run {}",
                compositeCampaign.getTitle(), run.getUuid());

        return runService.save(run);
    }

    @Override
    public Run copyRun(Run run) {
        return compositeCopyRunService.copyRun(run);
    }

    @Override
    public boolean isRunContainsActiveSteps(Run run) {
        // Returns true when the run service finds at least one active step.
        return !runService.getActiveSteps(run).isEmpty();
    }

    @Override
    public Campaign refreshCampaignState(Campaign campaign) {
        return campaignService.refreshCampaignState(campaign);
    }

    @Override
    public Campaign initCampaign(String campaignUUID) {
        // The campaign is loaded with its "campaignStructure" association and then refreshed by
        // the campaign service before it is returned.
        Campaign campaign = campaignService.getByUUID(campaignUUID, "campaignStructure");
        return campaignService.refreshCampaignState(campaign);
    }

    @Override
    public ExtendedFileData getProcessedGoldData(Run run, String cacheKey) {
        return compositeTaskRunService.getProcessedGoldData(run, cacheKey);
    }

    @Override
    public boolean isStructureChanged(Campaign firstCampaign, Campaign secondCampaign) {
        // A missing campaign on either side is treated as "no change" rather than an error.
        if (firstCampaign == null || secondCampaign == null) {
            return false;
        }

        String firstCompositeStructureXml = firstCampaign.getCompositeStructureXml();
        String secondCompositeStructureXml = secondCampaign.getCompositeStructureXml();
        // The XML strings are compared first so that the graph parsing below only runs when the
        // text actually differs.
        if (!CampaignStructureUtils.hasDifferences(firstCompositeStructureXml, secondCompositeStructureXml)) {
            return false;
        }

        final IGraphModel firstModel = WorkflowDesignerUtil.parseCompositeStructureXml(firstCompositeStructureXml);
        final IGraphModel secondModel = WorkflowDesignerUtil.parseCompositeStructureXml(secondCompositeStructureXml);

        // The checks run in order of cost and stop at the first difference: rule count, then
        // task-by-task comparison, then links.
        return isDifferentNumberOfRules(firstModel, secondModel) ||
                isTasksChanged(firstModel, secondModel) ||
                isLinksChanged(firstModel, secondModel);
    }

    @Override
    public Campaign loadPreviousState(Campaign campaign) {
        // An unsaved campaign has no stored state, so null is returned.
        Long campaignId = campaign.getId();
        if (campaignId != null) {
            return campaignService.loadByIdWithStepsAndStructure(campaignId);
        }

        return null;
    }

    @Override
    public Workforce getStepWorkforce(StepDescription stepDescription) {
        String workforceUUID = stepDescription.getWorkforceUUID();
        // A blank or null workforce UUID means no workforce is assigned, and the method returns
        // null without a lookup.
        if (StringUtils.isNotBlank(workforceUUID)) {
            return workforceService.getByUuid(workforceUUID);
        }
        return null;
    }

    @Override
    @Transactional
    public Set<String> applyAutomationSetup(Run run, String originalCampaignUUID, String originalRunUuid) {
        AutomationConfig automationConfig = automationConfigService.findByOriginalCampaignUuid(originalCampaignUUID);
        return updateAutomationRule(run, automationConfig);
    }

    @Override
    public double calculateRunCost(Question question, Integer hitCount, Map<Long, Double> fees) {
        return compositeTaskRunService.calculateRunCost(question, hitCount, fees);
    }

    @Override
    public Set<String> applyAutomationSetups(Run run, Set<String> originalCampaignUUIDs) {
        Set<String> updatedRules = new HashSet<>();
        // The rule UUIDs updated for each original campaign are merged into one set, so a rule
        // changed by several configs appears once.
        for (String originalCampaignUUID : originalCampaignUUIDs) {
            AutomationConfig automationConfig = automationConfigService.findByOriginalCampaignUuid(originalCampaignUUID);
            updatedRules.addAll(updateAutomationRule(run, automationConfig));
        }
        return updatedRules;
    }

    @Override
    @Transactional(readOnly = true)
    public Multimap<Campaign, Crowd> findStepsWithMissingCrowdPrices(Campaign compositeCampaign, Map<String, StepDescription> stepDescriptions) {
        // HashMultimap keeps one entry per campaign and crowd pair, so a repeated pair is stored
        // once.
        Multimap<Campaign, Crowd> res = HashMultimap.create();

        try {
            for (Map.Entry<String, StepDescription> entry : stepDescriptions.entrySet()) {
                StepDescription stepDescription = entry.getValue();
                String campaignUuid = entry.getKey();

                // Entries whose key is not a step of this composite campaign, or is not a human
                // step, are skipped.
                boolean checkPrices = shouldPricesBeChecked(compositeCampaign, campaignUuid);
                if (checkPrices) {
                    String workforceUuid = stepDescription.getWorkforceUUID();
                    // The workforce UUID may be blank. A lookup that returns null is logged as a
                    // warning and the step adds nothing to the result.
                    Workforce workforce = workforceService.getByUuid(workforceUuid);

                    if (workforce != null) {
                        Set<CrowdPrice> prices = stepDescription.getCrowdPrices();
                        // A step with no price set is handled as an empty set, so every enabled
                        // crowd of its workforce is reported as missing a price.
                        if (prices == null) {
                            prices = new HashSet<>();
                        }

                        List<Crowd> crowds = workforce.getEnabledCrowds();
                        List<Crowd> crowdsWithoutPrice = CrowdPriceUtils.getCrowdsWithoutPrice(crowds, prices);

                        for (Crowd crowdWithoutPrice : crowdsWithoutPrice) {
                            // The step campaign is fetched again for each missing crowd and used
                            // as the multimap key.
                            Campaign stepCampaign = campaignService.getByUUID(campaignUuid);
                            res.put(stepCampaign, crowdWithoutPrice);
                        }
                    } else {
                        logger.warn("Workforce '{}' is not configured for step campaign '{}'", workforceUuid, campaignUuid);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and stops the scan, and the pairs gathered so far are still
            // returned, so callers get a partial map instead of an exception.
            logger.error("Failed to find missing crowd prices for campaign {}", compositeCampaign.getUuid(), e);
        }
        return res;
    }

    private boolean shouldPricesBeChecked(Campaign compositeCampaign, String campaignUuid) {
        // Both conditions below must hold for the check to stay true: the UUID belongs to a step
        // of the composite campaign, and that step campaign exists and is human.
        boolean checkPrices = true;

        if (!campaignService.isStepOfCompositeCampaign(campaignUuid, compositeCampaign)) {
            logger.warn("Step descriptions of campaign '{}' contains not used step '{}'", campaignUuid, campaignUuid);
            checkPrices = false;
        }

        // crowds prices are checked in human steps only
        Campaign stepCampaign = campaignService.getByUUID(campaignUuid);
        if (stepCampaign == null || !stepCampaign.isHuman()) {
            checkPrices = false;
        }

        return checkPrices;
    }

    /**
     * Only the number of rule elements is compared here. Differences inside rules are covered per
     * task by isRuleChanged.
     */
    private boolean isDifferentNumberOfRules(final IGraphModel firstModel, final IGraphModel secondModel) {
        return firstModel.getRuleElements().size() != secondModel.getRuleElements().size();
    }

    private boolean isTasksChanged(final IGraphModel firstModel, final IGraphModel secondModel) {
        // Equal counts are required before the index-based loop below, which pairs the two lists
        // position by position.
        if (isDifferentNumberOfTasks(firstModel, secondModel)) {
            return true;
        }

        // Both lists are sorted by campaign map UUID so that matching steps line up. For example,
        // tasks with map UUIDs "b","a" and "a","b" both become "a","b" and are compared pairwise.
        Comparator<mxCell> taskComparator = getTaskComparator();

        List<mxCell> firstTasks = new ArrayList<>(firstModel.getTaskElements());
        firstTasks.sort(taskComparator);

        List<mxCell> secondTasks = new ArrayList<>(secondModel.getTaskElements());
        secondTasks.sort(taskComparator);

        // A pair differs when its campaign map, task or step rule UUID differs. With unique map
        // UUIDs, an added or removed step shows up as a campaign map mismatch.
        for (int i = 0; i < firstTasks.size(); i++) {
            mxCell firstTask = firstTasks.get(i);
            mxCell secondTask = secondTasks.get(i);

            if (isCampaignMapChanged(firstTask, secondTask)
                    || isTaskChanged(firstTask, secondTask)
                    || isRuleChanged(firstTask, secondTask)) {
                return true;
            }
        }

        return false;
    }

    private Comparator<mxCell> getTaskComparator() {
        // Comparator.comparing does not accept null keys, so every task cell must yield a non-null
        // campaign map UUID.
        return Comparator.comparing(WorkflowDesignerUtil::getCampaignMapUUID);
    }

    private boolean isDifferentNumberOfTasks(final IGraphModel firstModel, final IGraphModel secondModel) {
        return firstModel.getTaskElements().size() != secondModel.getTaskElements().size();
    }

    private boolean isTaskChanged(final mxCell firstTask, final mxCell secondTask) {
        // StringUtils.equals treats two nulls as equal, so two tasks that both lack a task UUID
        // count as unchanged.
        return !StringUtils.equals(WorkflowDesignerUtil.getTaskUUID(firstTask), WorkflowDesignerUtil.getTaskUUID(secondTask));
    }

    private boolean isCampaignMapChanged(final mxCell firstTask, final mxCell secondTask) {
        return !StringUtils.equals(WorkflowDesignerUtil.getCampaignMapUUID(firstTask),
                WorkflowDesignerUtil.getCampaignMapUUID(secondTask));
    }

    private boolean isRuleChanged(mxCell firstTask, mxCell secondTask) {
        return !StringUtils.equals(WorkflowDesignerUtil.getRuleUUIDForStep(firstTask),
                WorkflowDesignerUtil.getRuleUUIDForStep(secondTask));
    }

    private Set<String> updateAutomationRule(Run run, AutomationConfig automationConfig) {
        Set<String> updatedRules = new HashSet<>();

        Campaign campaign = run.getCampaign();
        // Every campaign map of the run's campaign must carry a business rule, since its content
        // is read without a null check.
        Set<CampaignMap> campaignMaps = campaign.getCampaignMaps();
        for (CampaignMap campaignMap : campaignMaps) {
            BusinessRule businessRule = campaignMap.getBusinessRule();
            String content = businessRule.getContent();
            // Only rules named AUTOMATION_RESULT are touched, and a rule's UUID is collected only
            // when the automation service reports that it changed the rule's conditions.
            if (RuleUtils.isNamedRule(content, RuleName.AUTOMATION_RESULT.toString())
                    && automationService.setupRuleConditions(businessRule, automationConfig)) {
                updatedRules.add(businessRule.getUuid());
            }
        }
        return updatedRules;
    }

    private boolean isLinksChanged(final IGraphModel firstModel, final IGraphModel secondModel) {
        Set<mxCell> firstLinkElementSet = firstModel.getLinkElements();
        Set<mxCell> secondLinkElementSet = secondModel.getLinkElements();

        // Link sets of different sizes differ, and equal sizes are required for the index-based
        // pairing that follows.
        if (firstLinkElementSet.size() != secondLinkElementSet.size()) {
            return true;
        }

        Comparator<mxCell> linkComparator = getLinkComparator();

        List<mxCell> firstLinks = new ArrayList<>(firstLinkElementSet);
        firstLinks.sort(linkComparator);

        List<mxCell> secondLinks = new ArrayList<>(secondLinkElementSet);
        secondLinks.sort(linkComparator);

        // After both lists are sorted by source id and then target id, links at the same index are
        // compared. The first mismatch ends the check.
        for (int i = 0; i < firstLinks.size(); i++) {
            if (MxGraphUtil.isLinkChanged(firstLinks.get(i), secondLinks.get(i))) {
                return true;
            }
        }

        return false;
    }

    private Comparator<mxCell> getLinkComparator() {
        return (linkA, linkB) -> {
            // Every link must have a source, because its id is compared directly.
            String linkASourceId = linkA.getSource().getId();
            String linkBSourceId = linkB.getSource().getId();

            int sourceCompare = linkASourceId.compareTo(linkBSourceId);
            if (sourceCompare == 0) {
                // A link without a target is compared using a null target id. StringUtils.compare
                // orders null before any string, so dangling links sort first among links that
                // share a source.
                String linkATargetId = null != linkA.getTarget() ? linkA.getTarget().getId() : null;
                String linkBTargetId = null != linkB.getTarget() ? linkB.getTarget().getId() : null;
                return StringUtils.compare(linkATargetId, linkBTargetId);
            }
            return sourceCompare;
        };
    }
}
