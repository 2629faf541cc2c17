/*
 * Persists and queries composite workflows drawn as mxGraph XML, whose task, rule, sub-end and end
 * cells stand for task campaigns, business rules and campaign maps (steps). Saving parses the XML
 * once, stores new or updated tasks and rules, merges the composite campaign and, for a valid
 * NEW_WORKFLOW, deletes all step links, rebuilds and relinks the campaign maps and renumbers their
 * step indexes. Callers pass mutable UUID-keyed maps of tasks, rules and campaign maps that
 * methods read and update in place. Copy and sub-process helpers gather parallel old/new UUID
 * lists and replace them in the XML text in one pass.
 */
package com.zallero.crowdcontrol.service.task.composite.impl;

import com.zallero.account.model.License;
import com.zallero.appliance.conversion.MachineConfigParseUtils;
import com.zallero.appliance.conversion.TemplateParseUtils;
import com.zallero.crowdcontrol.controller.rule.RuleName;
import com.zallero.crowdcontrol.service.task.composite.ICompositeTaskService;
import com.zallero.crowdcontrol.service.task.composite.IWorkflowDesignerCopyTaskService;
import com.zallero.crowdcontrol.service.task.composite.IWorkflowDesignerService;
import com.zallero.crowdcontrol.service.task.composite.SubProcessCreationResult;
import com.zallero.crowdcontrol.validator.task.composite.IValidatorChain;
import com.zallero.crowdcontrol.validator.task.composite.impl.ValidationContext;
import com.zallero.crowdcontrol.workflow.designer.model.GraphModelCache;
import com.zallero.crowdcontrol.workflow.designer.model.IGraphModel;
import com.zallero.crowdcontrol.workflow.designer.service.BPMergeHelper;
import com.zallero.crowdcontrol.workflow.designer.service.IWorkflowStepService;
import com.zallero.crowdcontrol.workflow.designer.service.SubProcessesMergeResult;
import com.zallero.crowdcontrol.workflow.designer.util.WorkflowDesignerUtil;
import com.zallero.objective.impl.RuleUtils;
import com.zallero.requester.dto.MergeUnitDTO;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.CompositeStepLink;
import com.zallero.requester.model.CompositeStepLinkStatistics;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.automation.AutomationConfig;
import com.zallero.requester.model.enums.CampaignStatus;
import com.zallero.requester.model.enums.CampaignType;
import com.zallero.requester.model.enums.CompositeCampaignVersion;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.Origination;
import com.zallero.requester.model.enums.RuleTypeEnum;
import com.zallero.requester.model.enums.StepPositionEnum;
import com.zallero.requester.model.enums.TemplateTypeEnum;
import com.zallero.requester.model.enums.WorkflowRuleMode;
import com.zallero.requester.model.usecase.IWorkSetting;
import com.zallero.requester.service.automation.IAutomationService;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.campaign.ICompositeStepLinkService;
import com.zallero.requester.service.campaign.ICompositeStepLinkStatisticsService;
import com.zallero.requester.service.mes.IWorkforceService;
import com.zallero.requester.service.question.IQuestionService;
import com.zallero.requester.service.rule.IRuleService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.composite.IValidationResult;
import com.zallero.requester.service.usecase.IMachineConfigService;
import com.zallero.requester.util.CampaignUtils;
import com.zallero.utils.UUIDUtils;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.dorsadex.service.WorkFlowContext;
import com.zallero.dorsadex.utils.RunUtils;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxICell;
import com.dorsadex.service.model.DefaultTaskName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Workflow designer service implementation for managing workflow campaigns.
 */
@Service("workflowDesignerService")
public class WorkflowDesignerService implements IWorkflowDesignerService {

    private static final Logger logger = LoggerFactory.getLogger(WorkflowDesignerService.class);
    /**
     * Block size given to campaign maps whose task is missing or not human; human tasks take the
     * block size of their question instead (see getBlockSize).
     */
    private static final int DEFAULT_BLOCK_SIZE = 1;
    /**
     * Joins the driver IDs of one human step into a single view-mode value, e.g. drivers "d1" and
     * "d2" become "d1;d2".
     */
    private static final char DRIVERS_SEPARATOR = ';';
    /**
     * Marker step index: buildCampaignMaps resets every rebuilt step to it, and
     * updateCampaignMapsStepIndexes later numbers only the maps that still carry it.
     */
    private static final int STEP_INDEX_NOT_DEFINED = -1;

    /**
     * Keys of the per-cell attribute maps that getAdditionalTaskInfo serializes to JSON; tasks get
     * progress, status, driver, icon and run UUID, outcome links get totalRecords.
     */
    private static final String VIEW_MODE_ATTRIBUTE_COMPLETED_TASKS = "completedTasks";
    private static final String VIEW_MODE_ATTRIBUTE_DRIVER = "driver";
    private static final String VIEW_MODE_ATTRIBUTE_STATUS = "status";
    private static final String VIEW_MODE_ATTRIBUTE_TOTAL_RECORDS = "totalRecords";
    private static final String VIEW_MODE_ATTRIBUTE_TOTAL_TASKS = "totalTasks";
    private static final String VIEW_MODE_ATTRIBUTE_USE_CASE_IMG = "useCaseImg";

    @Autowired
    private IRunService runService;

    @Autowired
    private ICampaignService campaignService;

    @Autowired
    private IRuleService ruleService;

    @Autowired
    private IQuestionService questionService;

    @Autowired
    private IMachineConfigService machineConfigService;

    @Autowired
    private ICompositeStepLinkService compositeStepLinkService;

    /**
     * Runs every validator over a ValidationContext; validators append their issues to the list
     * passed in rather than returning them.
     */
    @Autowired
    private IValidatorChain validatorChain;

    @Autowired
    private IWorkforceService workforceService;

    /**
     * Supplies per-rule, per-outcome record counts for a root run, used to label outcome links in
     * view mode.
     */
    @Autowired
    private ICompositeStepLinkStatisticsService linkStatisticsService;

    @Autowired
    private IAutomationService automationService;

    @Autowired
    private ICompositeTaskService compositeTaskService;

    @Autowired
    private IWorkflowStepService workflowStepService;

    /**
     * Handles task and rule copying and diagram initialization, to which the matching methods here
     * delegate unchanged.
     */
    @Autowired
    private IWorkflowDesignerCopyTaskService workflowDesignerCopyTaskService;

    @Override
    @Transactional(readOnly = true)
    public void initDiagramElements(Campaign campaign, Map<String, Campaign> campaigns,
            Map<String, BusinessRule> rules, Map<String, CampaignMap> campaignMaps) {
        // Pure delegation; the maps passed in are filled by the copy-task service, not by this
        // class.
        workflowDesignerCopyTaskService.initDiagramElements(campaign, campaigns, rules, campaignMaps);
    }

    @Override
    @Transactional
    public Campaign save(WorkFlowContext workFlowContext) {
        // The context's campaign is the in-memory composite being saved; its maps of tasks, rules
        // and campaign maps are updated in place by the steps below.
        Campaign campaign = workFlowContext.getCampaign();
        logger.debug("Saving campaign with UUID ='{}'", campaign.getUuid());
        // The previously stored state is read before anything is merged, so its campaign maps can
        // later be compared with the merged campaign's; a null previous state (a campaign never
        // saved) gives an empty set, so no map is treated as lost.
        Campaign previousState = compositeTaskService.loadPreviousState(campaign);
        Set<CampaignMap> compositeMapInDB;
        if (previousState == null) {
            compositeMapInDB = new HashSet<>();
        } else {
            compositeMapInDB = new HashSet<>(previousState.getCampaignMaps());
        }
        // One parsed model is reused for saving tasks and rules, building campaign maps and
        // linking them, so all of these see the same cells.
        IGraphModel graphModel = WorkflowDesignerUtil.parseCompositeStructureXml(
                workFlowContext.getSavedCampaignMxGraphModel());
        // Tasks and rules are saved before the composite, and the saved instances replace the
        // entries in the context maps, so buildCampaignMaps later attaches persisted tasks and
        // rules to the steps.
        saveTasks(graphModel, workFlowContext.getCampaigns(), workFlowContext.getUpdatedSteps());
        saveRules(graphModel, workFlowContext.getRules(), workFlowContext.getUpdatedRules());

        // Swaps each step's rule for the stored copy (saving it if absent) or, for an invalid
        // workflow, empties the campaign's map collection.
        if (workFlowContext.isRuleUpdateRequired()) {
            updateCampaignMaps(campaign, workFlowContext.getRules());
        }

        // Merging returns the instance used from here on; it also refills the context's
        // campaign-map registry with the non-deleted maps of that instance.
        Campaign compositeCampaign = makePersistent(campaign, workFlowContext.getCampaignMaps());
        // Only a valid NEW_WORKFLOW has its steps rebuilt; any other composite is returned as
        // merged, with links, maps and version untouched.
        if (compositeCampaign.getCompositeCampaignVersion() == CompositeCampaignVersion.NEW_WORKFLOW
                && compositeCampaign.isValidWorkflow()) {
            // All existing links are removed first because linkCampaignMaps recreates every link
            // from the graph below.
            deleteAllLinks(compositeCampaign);
            logger.debug("Build campaignMaps");
            // Lost maps are worked out before buildCampaignMaps adds new ones, comparing the
            // stored snapshot against the merged campaign's collection.
            Map<String, CampaignMap> campaignMapForSmoothDelete = findLostCampaignMapForSmoothDelete(
                    compositeMapInDB, compositeCampaign);
            buildCampaignMaps(compositeCampaign, workFlowContext, graphModel);
            // Maps that were stored but are still absent after rebuilding are put back, flagged
            // deleted.
            addCampaignMapForSmoothDelete(compositeCampaign, campaignMapForSmoothDelete);
            logger.debug("Link campaignMaps");
            // Links are created from the rebuilt registry and rules, so this has to follow
            // buildCampaignMaps.
            workflowStepService.linkCampaignMaps(workFlowContext.getCampaignMaps(), workFlowContext.getRules(),
                    graphModel);
            logger.debug("Update campaignMap step indexes");
            // Runs after buildCampaignMaps reset each step index to the marker, so every rebuilt
            // step gets a fresh number while the end map keeps the index set by addEndCampaignMap.
            updateCampaignMapsStepIndexes(compositeCampaign.getCampaignMaps());
            // The version is advanced, then the composite is saved and refreshed; the refreshed
            // instance is what the caller receives.
            compositeCampaign.setVersion(compositeCampaign.getVersion().changeVersion());
            compositeCampaign = campaignService.refreshCampaignState(campaignService.save(compositeCampaign));
        }
        return compositeCampaign;
    }

    @Override
    @Transactional(readOnly = true)
    public List<IValidationResult> validate(Run run, Map<String, Campaign> campaigns, Map<String, BusinessRule> rules) {
        logger.debug("Starting validation");
        List<IValidationResult> results = new ArrayList<>();
        // Validation reads the structure XML stored on the run's campaign, not any unsaved
        // designer XML.
        IGraphModel graphModel = WorkflowDesignerUtil.parseCompositeStructureXml(
                run.getCampaign().getCompositeStructureXml());
        ValidationContext validationContext = new ValidationContext(run, graphModel, campaigns, rules);
        validatorChain.validate(validationContext, results);
        if (!results.isEmpty()) {
            logger.debug("Found {} validation issues:", results.size());
            results.forEach(result -> logger.debug(result.getMessage()));
        }
        logger.debug("Ending validation");
        return results;
    }

    @Override
    @Transactional(readOnly = true)
    public Campaign createHumanCampaign(String campaignUUID) {
        // Returns the stored campaign with this UUID when one exists, whatever its executing type;
        // only when none is found is a new, unsaved HUMAN campaign built with this UUID.
        return getCampaign(campaignUUID, ExecutingTypeEnum.HUMAN);
    }

    @Override
    @Transactional(readOnly = true)
    public Campaign createMachineCampaign(String campaignUUID) {
        // Same lookup as createHumanCampaign, but a campaign built from scratch is typed MACHINE.
        return getCampaign(campaignUUID, ExecutingTypeEnum.MACHINE);
    }

    @Override
    @Transactional(readOnly = true)
    public BusinessRule createBusinessRule(String ruleUUID, Map<String, BusinessRule> rules) {
        BusinessRule rule = null;
        if (ruleUUID != null) {
            rule = rules.get(ruleUUID);
            if (rule == null) {
                rule = fetchRule(ruleUUID);
            }
        }
        BusinessRule newRule;
        if (rule != null) {
            newRule = rule.clone();
            logger.debug("Creating rule based on rule with UUID = '{}'", ruleUUID);
        } else {
            newRule = createBusinessRule();
            if (ruleUUID != null) {
                newRule.setUuid(ruleUUID);
            }
            logger.debug("Creating new rule with UUID = '{}'", newRule.getUuid());
        }
        // Type and UI label are set on clones too, so a rule copied from another rule type still
        // becomes a workflow rule.
        newRule.setRuleType(RuleTypeEnum.WORKFLOW_RULE);
        newRule.setRuleTypeUI("Composite");
        // An existing mode on a cloned rule is kept; only a missing one defaults to SIMPLE.
        if (newRule.getWorkflowRuleMode() == null) {
            newRule.setWorkflowRuleMode(WorkflowRuleMode.SIMPLE);
        }
        return newRule;
    }

    @Override
    @Transactional(readOnly = true)
    public String getAdditionalTaskInfo(Run run, Map<String, Campaign> campaigns, GraphModelCache cache) {
        String structureXml = run.getCampaign().getCompositeStructureXml();
        // The structure XML goes through the cache before parsing, so repeated calls for the same
        // XML can reuse the cached form.
        IGraphModel graphModel = WorkflowDesignerUtil.parseCompositeStructureXml(
                cache.getGraphModel(structureXml));
        // taskElementId -> (attributeName -> attributeValue)
        Map<String, Map<String, String>> viewModeData = new HashMap<>();
        processTasksViewModeData(graphModel.getTaskElements(), viewModeData, run, campaigns);
        // Link statistics are looked up by the run's root UUID, while task progress is looked up
        // from the run itself inside processTasksViewModeData.
        processOutcomesViewModeData(graphModel.getOutcomeElements(), viewModeData, run.getRootRunUUID());
        return GsonUtils.GSON.toJson(viewModeData, GsonUtils.TYPE_MAP_STRING_MAP_STRING_STRING);
    }

    @Override
    @Transactional
    public Campaign copyTask(String uuid, String name, Map<String, Campaign> campaigns) {
        Campaign task = getTask(uuid, campaigns);
        if (task != null) {
            Campaign copyCampaign = copyTask(name, task);
            String copyCampaignUUID = copyCampaign.getUuid();
            // A persisted source (non-null id) yields a saved copy reloaded with its dependencies;
            // an unsaved source yields an unsaved copy, saved later with the rest of the workflow.
            if (task.getId() != null) {
                Campaign fetchCampaign = saveTaskCopy(copyCampaign);
                campaigns.put(copyCampaignUUID, fetchCampaign);
                return fetchCampaign;
            } else {
                campaigns.put(copyCampaignUUID, copyCampaign);
                return copyCampaign;
            }
        }
        return null;
    }

    @Override
    public Collection<Campaign> getPreviousStepCampaigns(String compositeStructureXml, String currentStepUUID,
            Map<String, Campaign> campaigns) {
        IGraphModel graphModel = WorkflowDesignerUtil.parseCompositeStructureXml(compositeStructureXml);
        Collection<Campaign> previousStepCampaigns = new HashSet<Campaign>();
        mxICell task = findTaskByStep(graphModel, currentStepUUID);

        if (task != null) {
            // Shared across the whole recursion so each step is visited once even when branches
            // join or the graph loops.
            Set<String> traversedSteps = new HashSet<String>();
            traversePreviousSteps(campaigns, previousStepCampaigns, task, traversedSteps);
        }
        return previousStepCampaigns;
    }

    @Override
    public List<String> getFieldNamesForTaskDesigner(Collection<Campaign> campaings,
            Collection<String> inputFileHeaders) {
        Set<String> fieldNamesSet = new HashSet<>();

        for (Campaign campaign : campaings) {
            // Only HUMAN and MACHINE executing types contribute names; any other type adds
            // nothing.
            switch (campaign.getExecutingType()) {
                case HUMAN:
                    fieldNamesSet.addAll(getHumanCampaignFieldNames(campaign));
                    break;
                case MACHINE:
                    fieldNamesSet.addAll(MachineConfigParseUtils.getExportedFieldNames(campaign.getMachineConfig()));
                    break;
            }
        }

        if (inputFileHeaders != null) {
            // Null headers are allowed and simply add nothing.
            fieldNamesSet.addAll(inputFileHeaders);
        }

        List<String> fieldNamesList = new ArrayList<>(fieldNamesSet);
        // Sorting uses the natural String order, so upper-case names come before lower-case ones.
        Collections.sort(fieldNamesList);
        return fieldNamesList;
    }

    @Override
    public Campaign getFirstStepCampaign(String compositeStructureXml, Map<String, Campaign> campaigns) {
        // Returns the task attached to the first start element that has one, taken in the order
        // the model's start-element set yields; null when no start leads to a task or the task is
        // not in the map.
        IGraphModel graphModel = WorkflowDesignerUtil.parseCompositeStructureXml(compositeStructureXml);
        for (mxCell start : graphModel.getStartElements()) {
            mxCell task = WorkflowDesignerUtil.getTaskForStart(start);
            if (task != null) {
                return campaigns.get(WorkflowDesignerUtil.getTaskUUID(task));
            }
        }
        return null;
    }

    @Override
    public List<Campaign> getActualCampaigns(Campaign campaign, Map<String, Campaign> campaigns) {
        // Keeps only tasks referenced by the structure XML that are present in the map; UUIDs
        // found in the XML but absent from the map are skipped.
        List<Campaign> actualCampaigns = new ArrayList<>();
        Set<String> taskUUIDs = CampaignUtils.getTaskUUIDsFromStructure(campaign.getCompositeStructureXml());
        for (String taskUUID : taskUUIDs) {
            Campaign singleCampaign = campaigns.get(taskUUID);
            if (singleCampaign != null) {
                actualCampaigns.add(singleCampaign);
            }
        }
        return actualCampaigns;
    }

    @Override
    @Transactional(readOnly = true)
    public void copyRules(Campaign campaign, Map<String, BusinessRule> rules) {
        // Delegates; rule copies are placed into the given map by the copy-task service.
        workflowDesignerCopyTaskService.copyRules(campaign, rules);
    }

    @Override
    @Transactional
    public void copyTasks(Campaign campaign, Map<String, Campaign> campaigns) {
        String compositeStructureXml = campaign.getCompositeStructureXml();
        Set<String> taskUUIDs = CampaignUtils.getTaskUUIDsFromStructure(compositeStructureXml);

        // Parallel lists: the entry at each position in oldUUIDs is replaced by the entry at the
        // same position in newUUIDs.
        List<String> oldUUIDs = Lists.newArrayListWithExpectedSize(taskUUIDs.size());
        List<String> newUUIDs = Lists.newArrayListWithExpectedSize(taskUUIDs.size());
        for (String taskUUID : taskUUIDs) {
            Campaign task = campaigns.get(taskUUID);
            if (task != null) {
                Campaign newTask = copyTask(task.getTitle(), task);
                campaigns.put(newTask.getUuid(), newTask);

                oldUUIDs.add(taskUUID);
                newUUIDs.add(newTask.getUuid());
            }
        }
        // replaceEach handles all pairs in a single pass, so a freshly inserted UUID is not itself
        // matched by a later pair; every occurrence of an old UUID anywhere in the XML text is
        // replaced.
        campaign.setCompositeStructureXml(StringUtils.replaceEach(compositeStructureXml,
                oldUUIDs.toArray(new String[oldUUIDs.size()]),
                newUUIDs.toArray(new String[newUUIDs.size()])));
    }

    @Transactional
    @Override
    public SubProcessCreationResult getSubProcessStructure(String uuid, Map<String, Campaign> campaigns) {
        Campaign campaign = this.campaignService.getByUUID(uuid, "campaignStructure");
        Map<String, BusinessRule> rules = new HashMap<>();
        String structure = generateSubProcessStructure(campaign, campaigns, rules, null);

        return new SubProcessCreationResult(rules, structure);
    }

    @Transactional
    @Override
    public SubProcessesMergeResult mergeSubProcesses(Campaign campaign,
                                                     Map<String, Campaign> campaigns,
                                                     Map<String, BusinessRule> rules,
                                                     Set<String> originalCampaignUUIDs) {

        // Groups the campaign's non-deleted steps by their task UUID, so each original campaign
        // can be matched to the steps that run it.
        Map<String, List<String>> campaignForCampaignMaps = getCampaignForCampaignMaps(campaign);

        // campaignMapUUID -> MergeUnitDTO
        Map<String, MergeUnitDTO> mergeUnits = new HashMap<>();

        for (String originalCampaignUUID : originalCampaignUUIDs) {
            List<String> filteredHumanCampaignMaps = filterNotAutomatedHumanCampaignMaps(
                    campaign, campaignForCampaignMaps.get(originalCampaignUUID));
            if (!filteredHumanCampaignMaps.isEmpty()) {
                Campaign originalCampaign = campaignService.getByUUID(originalCampaignUUID);
                AutomationConfig automationConfig = originalCampaign.getAutomationConfig();
                // The sub-process to insert is the campaign named by the original campaign's
                // automation recommendation.
                String automationCampaignUUID = automationConfig.getAutomationRecommendation()
                                                                .getAutomationCampaign()
                                                                .getUuid();
                Campaign subProcess = this.campaignService.getByUUID(automationCampaignUUID);
                for (String campaignMapUUID : filteredHumanCampaignMaps) {
                    // Generated inside the loop so every replaced step gets its own copy with its
                    // own fresh step UUIDs, even when several steps share one sub-process.
                    String subProcessStructure =
                            generateSubProcessStructure(subProcess, campaigns, rules, automationConfig);
                    MergeUnitDTO mergeUnitDTO = new MergeUnitDTO();
                    mergeUnitDTO.setSubProcessTitle(subProcess.getTitle());
                    mergeUnitDTO.setStructure(subProcessStructure);
                    mergeUnitDTO.setAutomationConfig(automationConfig);
                    mergeUnitDTO.setOriginalCampaignUUID(originalCampaignUUID);
                    mergeUnits.put(campaignMapUUID, mergeUnitDTO);
                }

            }
        }

        // The campaign is detached from the persistence context before its structure XML is
        // replaced with the merged result.
        this.campaignService.detachFromContext(campaign);
        BPMergeHelper mergeHelper = new BPMergeHelper();
        SubProcessesMergeResult mergedProcess =
                mergeHelper.mergeSubProcesses(campaign.getCompositeStructureXml(), mergeUnits);

        String structureAfterMerge = mergedProcess.getCampaignStructureXml();
        campaign.setCompositeStructureXml(structureAfterMerge);

        return mergedProcess;
    }

    /**
     * Returns the campaign-map UUIDs from the list whose human-task cells carry no
     * automatedCampaignUUID. A UUID appears once per matching cell, so it is absent when its cell
     * is automated or not human, and repeated if several human cells share it.
     */
    private List<String> filterNotAutomatedHumanCampaignMaps(Campaign campaign, List<String> listOfCampaignMaps) {
        List<String> filteredNotAutomatedCampaignMaps = new ArrayList<>();

        List<mxCell> allHumanTasks = getAllHumanTasks(campaign);

        for (String campaignMapUUID : listOfCampaignMaps) {
            List<String> notAutomatedHumanTasks =
                    allHumanTasks.stream()
                                 .filter(cell -> Objects.equals(
                                         cell.getAttribute("campaignMapUUID"), campaignMapUUID))
                                 .filter(cell ->
                                         StringUtils.isEmpty(cell.getAttribute("automatedCampaignUUID"))
                                 )
                                 .map(cell -> cell.getAttribute("campaignMapUUID"))
                                 .collect(Collectors.toList());
            filteredNotAutomatedCampaignMaps.addAll(notAutomatedHumanTasks);
        }

        return filteredNotAutomatedCampaignMaps;
    }

    /**
     * Maps task UUID to the UUIDs of its non-deleted steps, e.g. a task used by two steps gives
     * {"t1": ["m1", "m2"]}.
     */
    private Map<String, List<String>> getCampaignForCampaignMaps(Campaign campaign) {
        Map<String, List<String>> campaignForCampaignMaps = new HashMap<>();
        for (CampaignMap campaignMap : campaign.getNonDeletedCampaignMaps()) {
            List<String> stepUUIDs = campaignForCampaignMaps.computeIfAbsent(
                    campaignMap.getCampaign().getUuid(), key -> new ArrayList<>());
            stepUUIDs.add(campaignMap.getUuid());
        }

        return campaignForCampaignMaps;
    }

    /**
     * Human tasks are picked by an exact "human_task" cell style, parsed from the campaign's
     * current structure XML.
     */
    private List<mxCell> getAllHumanTasks(Campaign campaign) {
        String structureXml = campaign.getCompositeStructureXml();
        IGraphModel graphModel =
                WorkflowDesignerUtil.parseCompositeStructureXml(structureXml);
        Set<mxCell> taskElements = graphModel.getTaskElements();

        return taskElements.stream()
                           .filter(cell -> Objects.equals(cell.getStyle(), "human_task"))
                           .collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public Run getRunByCampaignMap(String rootRunUuid, CampaignMap campaignMap) {
        // No campaign map means no step run, so null is returned without querying.
        if (campaignMap == null) {
            return null;
        }
        return runService.getByCampaignMap(rootRunUuid, campaignMap);
    }

    @Override
    @Transactional(readOnly = true)
    public BusinessRule fetchRule(String ruleUUID) {
        // Loads the rule together with its "template" association.
        return ruleService.getByUUID(ruleUUID, "template");
    }

    @Override
    public boolean isBusinessRuleValidForSave(BusinessRule rule) {
        // A rule is saved only when UUID, name and rule type are all set; null rules fail the
        // check.
        return rule != null && rule.getUuid() != null && rule.getName() != null && rule.getRuleType() != null;
    }

    /**
     * Adds one attribute map per task cell whose task is in the map; cells for unknown tasks get
     * no entry. Progress is matched through the cell's campaign-map UUID, so a step with no run
     * shows zero counts and no status or run UUID.
     */
    private void processTasksViewModeData(Set<mxCell> taskElements, Map<String, Map<String, String>> viewModeData,
            Run run, Map<String, Campaign> campaigns) {
        Map<String, ProgressInfo> progressInfoMap = getProgressInfo(run);
        for (mxCell task : taskElements) {
            Campaign singleCampaign = campaigns.get(WorkflowDesignerUtil.getTaskUUID(task));
            if (singleCampaign != null) {
                Map<String, String> attributes = new HashMap<>();
                String campaignMapUUID = WorkflowDesignerUtil.getCampaignMapUUID(task);
                putProgress(progressInfoMap.get(campaignMapUUID), attributes);
                putDriverId(run, singleCampaign, attributes);
                putUseCaseIcon(singleCampaign, attributes);
                putRunUUID(progressInfoMap.get(campaignMapUUID), attributes);
                viewModeData.put(task.getId(), attributes);
            }
        }
    }

    /**
     * Approve-all links carry their rule UUID themselves; any other outcome link takes it from its
     * source cell. Statistics are nested rule UUID then outcome ID, and a miss at either level
     * leaves the count at 0.
     */
    private void processOutcomesViewModeData(Set<mxCell> outcomes, Map<String, Map<String, String>> viewModeData,
            String rootRunUUID) {
        Map<String, Map<String, CompositeStepLinkStatistics>> statisticsMap =
                linkStatisticsService.findByRun(rootRunUUID);
        for (mxCell link : outcomes) {
            String ruleUUID;
            if (WorkflowDesignerUtil.isApproveAllLink(link)) {
                ruleUUID = WorkflowDesignerUtil.getRuleUUID(link);
            } else {
                mxCell source = WorkflowDesignerUtil.getLinkSource(link);
                ruleUUID = WorkflowDesignerUtil.getRuleUUID(source);
            }
            Map<String, CompositeStepLinkStatistics> campaignMapLinkStatistics =
                    statisticsMap.get(ruleUUID);
            int totalRecords = 0;
            if (campaignMapLinkStatistics != null) {
                String outcomeId = WorkflowDesignerUtil.getOutcomeId(link);
                CompositeStepLinkStatistics statistics = campaignMapLinkStatistics.get(outcomeId);
                if (statistics != null) {
                    totalRecords = statistics.getTotalRecords();
                }
            }
            putTotalRecords(viewModeData, link, totalRecords);
        }
    }

    /**
     * A fresh attribute map is stored for the link, replacing any earlier entry under the same
     * cell ID.
     */
    private void putTotalRecords(Map<String, Map<String, String>> viewModeData, mxCell link, Integer totalRecords) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put(VIEW_MODE_ATTRIBUTE_TOTAL_RECORDS, totalRecords.toString());
        viewModeData.put(link.getId(), attributes);
    }

    /**
     * Copies a structure with fresh identities: each task step gets a random campaign-map UUID
     * while keeping its task, each rule is replaced by the one createBusinessRule returns,
     * approve-all links get random rule UUIDs and business-process sub-ends get new step UUIDs.
     * The tasks and rules used are registered in the caller's maps, and the XML is rewritten in
     * one replaceEach pass.
     */
    private String generateSubProcessStructure(Campaign campaign,
                                               Map<String, Campaign> campaigns,
                                               Map<String, BusinessRule> rules,
                                               AutomationConfig automationConfig) {
        String structureXml = campaign.getCompositeStructureXml();
        IGraphModel graphModel =
                WorkflowDesignerUtil.parseCompositeStructureXml(structureXml);
        List<String> oldUUIDs = new ArrayList<>();
        List<String> newUUIDs = new ArrayList<>();
        processTasks(graphModel.getTaskElements(), oldUUIDs, newUUIDs, campaigns);
        processRules(graphModel.getRuleElements(), rules, oldUUIDs, newUUIDs, automationConfig);
        processApproveAllLinks(graphModel.getApproveAllOutcomeElements(), oldUUIDs, newUUIDs);
        processSubEnd(graphModel.getSubEndElements(), oldUUIDs, newUUIDs);
        // The two lists are always filled in pairs by the helpers above, so the arrays have equal
        // length as replaceEach requires.
        return StringUtils.replaceEach(structureXml,
                oldUUIDs.toArray(new String[oldUUIDs.size()]), newUUIDs.toArray(new String[newUUIDs.size()]));
    }

    /**
     * Only sub-ends whose parent cell is a business-process cell get a new UUID; other sub-ends
     * keep theirs in the copied XML.
     */
    private void processSubEnd(Set<mxCell> subEndElements, List<String> oldUUIDs, List<String> newUUIDs) {
        logger.debug("Regenerate UUIDs for sub ends.");
        for (mxCell subEnd : subEndElements) {
            if (WorkflowDesignerUtil.isBusinessProcessCell((mxCell) subEnd.getParent())) {
                String newUUID = UUIDUtils.generateUUID();
                String oldUUID = subEnd.getAttribute("campaignMapUUID");
                logger.debug("Sub end : {} : old uuid : {} : new uuid : {}", subEnd, oldUUID, newUUID);
                oldUUIDs.add(oldUUID);
                newUUIDs.add(newUUID);
            }
        }
    }

    /**
     * Rules come from the caller's map, the database or are newly built, and are registered under
     * the UUID they end up with. When an automation config is given, rules named AUTOMATION_RESULT
     * get their conditions set up from it.
     */
    private void processRules(Set<mxCell> ruleElements, Map<String, BusinessRule> rules,
                              List<String> oldUUIDs, List<String> newUUIDs,
                              AutomationConfig automationConfig) {
        for (mxCell ruleCell : ruleElements) {
            String ruleUUID = WorkflowDesignerUtil.getRuleUUID(ruleCell);
            oldUUIDs.add(ruleUUID);
            BusinessRule rule = this.createBusinessRule(ruleUUID, rules);
            String content = rule.getContent();
            if (automationConfig != null &&
                    RuleUtils.isNamedRule(content, RuleName.AUTOMATION_RESULT.toString())) {
                automationService.setupRuleConditions(rule, automationConfig);
            }
            registerBusinessRule(rules, rule);
            newUUIDs.add(rule.getUuid());
        }
    }

    /**
     * Only the approve-all links' rule UUIDs change; no rule is created here, and saveRules later
     * loads or generates an approve-all rule for any such UUID missing from the rule map.
     */
    private void processApproveAllLinks(Set<mxCell> linkElements, List<String> oldUUIDs, List<String> newUUIDs) {
        for (mxCell linkCell : linkElements) {
            String oldUuid = WorkflowDesignerUtil.getRuleUUID(linkCell);
            String newUuid = UUIDUtils.generateUUID();

            oldUUIDs.add(oldUuid);
            newUUIDs.add(newUuid);
        }
    }

    /**
     * Makes sure each task cell has a campaign in the caller's map, taking it from the map, the
     * database or a new campaign typed by the cell. Only the step's campaign-map UUID is
     * regenerated, so the copied structure reuses the same tasks.
     */
    private void processTasks(Set<mxCell> taskElements, List<String> oldUUIDs, List<String> newUUIDs,
                              Map<String, Campaign> campaigns) {
        for (mxCell taskCell : taskElements) {
            String taskUUID = WorkflowDesignerUtil.getTaskUUID(taskCell);
            Campaign task = this.getTask(taskUUID, campaigns);
            if (task == null) {
                if (WorkflowDesignerUtil.isHumanTaskCell(taskCell)) {
                    task = this.createHumanCampaign(taskUUID);
                } else {
                    task = this.createMachineCampaign(taskUUID);
                }
            }
            this.registerCampaign(campaigns, task);

            oldUUIDs.add(WorkflowDesignerUtil.getCampaignMapUUID(taskCell));
            newUUIDs.add(UUIDUtils.generateUUID());
        }
    }

    /**
     * The run UUID is left out for steps that have no step run yet.
     */
    private void putRunUUID(ProgressInfo progressInfo, Map<String, String> attributes) {
        if (progressInfo != null) {
            attributes.put("runUUID", progressInfo.getRunUUID());
        }
    }

    /**
     * The caller's map wins over the database, so unsaved edits held in the map are preferred to
     * stored ones.
     */
    private Campaign getTask(String uuid, Map<String, Campaign> campaigns) {
        Campaign task = campaigns.get(uuid);
        if (task == null) {
            task = this.fetchCampaign(uuid);
        }
        return task;
    }
    
    @Override
    public Campaign copyTask(String name, Campaign task) {
        return workflowDesignerCopyTaskService.copyTask(name, task);
    }

    /**
     * The copy is reloaded by UUID so the returned instance carries its dependencies.
     */
    private Campaign saveTaskCopy(Campaign copyCampaign) {
        this.campaignService.saveOrUpdate(copyCampaign);
        return this.fetchCampaign(copyCampaign.getUuid());
    }

    private Campaign fetchCampaign(String campaignUUID) {
        return this.campaignService.getByUUIDWithDependencies(campaignUUID);
    }

    /**
     * Matches cells by campaign-map UUID (the step), not by task UUID; returns the first match or
     * null.
     */
    private mxCell findTaskByStep(IGraphModel model, String currentStepUUID) {
        for (mxCell task : model.getTaskElements()) {
            if (WorkflowDesignerUtil.getCampaignMapUUID(task).equals(currentStepUUID)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Depth-first walk over predecessor tasks. Set.add returns false for an already seen step,
     * which stops the walk on loops; e.g. with A→B→C and C→A, starting from C adds B and A, then
     * meets C's UUID only once more via A.
     */
    private void traversePreviousSteps(Map<String, Campaign> campaigns,
            Collection<Campaign> previousStepCampaigns, mxICell task, Set<String> traversedSteps) {
        for (mxCell previousTask : WorkflowDesignerUtil.getPreviousTasks(task)) {
            if (traversedSteps.add(WorkflowDesignerUtil.getCampaignMapUUID(previousTask))) {
                previousStepCampaigns
                        .add(campaigns.get(WorkflowDesignerUtil.getTaskUUID(previousTask)));
                traversePreviousSteps(campaigns, previousStepCampaigns, previousTask,
                        traversedSteps);
            }
        }
    }

    /**
     * Gives the TASK template's attribute names plus every answer code; a campaign with no
     * question gives an empty set.
     */
    private Set<String> getHumanCampaignFieldNames(Campaign campaign) {
        Set<String> fieldNamesSet = new HashSet<String>();
        if (campaign.getQuestion() != null) {
            Template template =
                    campaign.getQuestion().getTemplateByType(TemplateTypeEnum.TASK);
            fieldNamesSet.addAll(TemplateParseUtils.parseAttributeNames(template));
            for (Answer answer : campaign.getQuestion().getAnswers()) {
                fieldNamesSet.add(answer.getAnswerCode());
            }
        }
        return fieldNamesSet;
    }

    /**
     * Returns nothing for a run that has not started. Otherwise each non-deleted run under this
     * run's UUID is keyed by its campaign-map UUID with status "active" or "completed"; a later
     * run for the same step overwrites an earlier one.
     */
    private Map<String, ProgressInfo> getProgressInfo(Run run) {
        Map<String, ProgressInfo> progressInfo = new HashMap<>();
        if (RunUtils.isStarted(run)) {
            List<Run> runs = runService.getNonDeletedByRootUUID(run.getUuid(), "campaignMap");
            for (Run stepRun : runs) {
                ProgressInfo info = new ProgressInfo(stepRun.getCompetedSubmissions(), stepRun.getSubmissionSize(),
                        stepRun.getUuid(), stepRun.isActive() ? "active" : "completed");
                progressInfo.put(stepRun.getCampaignMap().getUuid(), info);
            }
        }
        return progressInfo;
    }

    /**
     * Counts default to "0" when there is no progress info, and the status attribute is omitted.
     */
    private void putProgress(ProgressInfo info, Map<String, String> attributes) {
        if (info != null) {
            attributes.put(VIEW_MODE_ATTRIBUTE_COMPLETED_TASKS, Integer.toString(info.getCompletedTasks()));
            attributes.put(VIEW_MODE_ATTRIBUTE_TOTAL_TASKS, Integer.toString(info.getTotalTasks()));
            attributes.put(VIEW_MODE_ATTRIBUTE_STATUS, info.getStatus());
        } else {
            attributes.put(VIEW_MODE_ATTRIBUTE_COMPLETED_TASKS, "0");
            attributes.put(VIEW_MODE_ATTRIBUTE_TOTAL_TASKS, "0");
        }
    }

    /**
     * The icon is sent as its numeric ID in decimal; without a work setting or icon the attribute
     * is omitted.
     */
    private void putUseCaseIcon(Campaign campaign, Map<String, String> attributes) {
        IWorkSetting workSetting = campaign.getWorkSetting();
        if (workSetting != null) {
            Long iconId = workSetting.getIconId();
            if (iconId != null) {
                String useCaseIcon = iconId.toString();
                attributes.put(VIEW_MODE_ATTRIBUTE_USE_CASE_IMG, useCaseIcon);
            }
        }
    }

    /**
     * Only human tasks get drivers. The workforce assigned to this step for the run's description
     * is preferred, falling back to the question's workforce; driver IDs are joined with ';'
     * skipping nulls, e.g. ["d1", null, "d2"] gives "d1;d2", and no attribute is set when the list
     * is empty.
     */
    private void putDriverId(Run run, Campaign campaign, Map<String, String> attributes) {
        if (campaign.isHuman()) {
            Workforce workforce = workforceService.getCompositeStepWorkforce(run.getDescription(), campaign.getUuid());
            Question question = campaign.getQuestion();
            if (workforce == null && question != null) {
                workforce = question.getWorkforce();
            }
            List<String> drivers = getDriverIds(workforce);
            if (!drivers.isEmpty()) {
                Joiner joiner = Joiner.on(DRIVERS_SEPARATOR).skipNulls();
                attributes.put(VIEW_MODE_ATTRIBUTE_DRIVER, joiner.join(drivers));
            }
        }
    }

    /**
     * A null workforce gives an empty list; crowds without a license or endpoint config are
     * skipped, while null driver IDs are kept and dropped later by the joiner.
     */
    private List<String> getDriverIds(Workforce workforce) {
        List<String> drivers = new ArrayList<>();
        if (workforce != null) {
            List<Crowd> crowds = workforce.getCrowds();
            for (Crowd crowd : crowds) {
                License license = crowd.getLicense();
                if (license != null && license.getEndpointConfig() != null) {
                    drivers.add(license.getEndpointConfig().getDriverId());
                }
            }
        }
        return drivers;
    }

    /**
     * For a valid workflow, each step's rule is replaced by the stored rule with the same UUID,
     * saving it first when none exists, and registered in the rule map. For an invalid workflow
     * the campaign's step collection is emptied.
     */
    private void updateCampaignMaps(Campaign campaign, Map<String, BusinessRule> rules) {
        if (campaign.isValidWorkflow()) {
            for (CampaignMap campaignMap : campaign.getCampaignMaps()) {
                BusinessRule businessRule = campaignMap.getBusinessRule();
                BusinessRule rule = ruleService.getByUUID(businessRule.getUuid());
                if (rule == null) {
                    rule = ruleService.save(businessRule);
                }
                rules.put(rule.getUuid(), rule);
                campaignMap.setBusinessRule(rule);
            }
        } else {
            campaign.getCampaignMaps().clear();
        }
    }

    /**
     * Saves only rule cells with a non-blank UUID listed as updated that pass
     * isBusinessRuleValidForSave, replacing the map entry with the saved rule. Then every
     * approve-all link missing from the map gets its stored rule, or a generated approve-all rule,
     * saved and registered; map entries already present are left as they are.
     */
    private void saveRules(IGraphModel graphModel, Map<String, BusinessRule> rules, Set<String> updatedRules) {
        for (mxCell rule : graphModel.getRuleElements()) {
            String ruleUUID = WorkflowDesignerUtil.getRuleUUID(rule);
            if (StringUtils.isNotBlank(ruleUUID) && updatedRules.contains(ruleUUID)) {
                BusinessRule ruleToSave = rules.get(ruleUUID);
                if (isBusinessRuleValidForSave(ruleToSave)) {
                    registerBusinessRule(rules, ruleService.save(ruleToSave));
                }
            }
        }

        for (mxCell approveAllOutcome : graphModel.getApproveAllOutcomeElements()) {
            String ruleUUID = WorkflowDesignerUtil.getRuleUUID(approveAllOutcome);
            if (!rules.containsKey(ruleUUID)) {
                BusinessRule approveAllRule = ruleService.getByUUID(ruleUUID);
                if (approveAllRule == null) {
                    approveAllRule = generateApproveAllRule(ruleUUID);
                }
                rules.put(ruleUUID, ruleService.save(approveAllRule));
            }
        }
    }

    /**
     * Keeps the UUID from the link cell, so the XML reference stays valid once the generated rule
     * is saved.
     */
    private BusinessRule generateApproveAllRule(String ruleUUID) {
        BusinessRule approveAllRule = new BusinessRule();
        approveAllRule.convertToApproveAllRule();
        approveAllRule.setUuid(ruleUUID);
        approveAllRule.setRuleTypeUI("Composite");
        logger.debug("Generated APPROVE_ALL rule #{}", ruleUUID);
        return approveAllRule;
    }

    /**
     * A task is saved when it has never been persisted (null id) or its UUID is among the updated
     * steps; unchanged stored tasks are skipped.
     */
    private void saveTasks(IGraphModel graphModel, Map<String, Campaign> campaigns, Set<String> updatedSteps) {
        for (mxCell task : graphModel.getTaskElements()) {
            String taskUUID = WorkflowDesignerUtil.getTaskUUID(task);
            if (StringUtils.isNotBlank(taskUUID)) {
                Campaign campaignToSave = campaigns.get(taskUUID);
                if (campaignToSave != null && (campaignToSave.getId() == null || updatedSteps
                        .contains(campaignToSave.getUuid()))) {
                    saveCampaign(campaignToSave, campaigns);
                }
            }
        }
    }

    /**
     * Saves the task's question (human) or machine config first so the task refers to the stored
     * instance; the question is reloaded with its dependencies. Stored tasks are merged and the
     * merged copy replaces the map entry; tasks failing the checks are not saved.
     */
    private void saveCampaign(Campaign campaign, Map<String, Campaign> campaigns) {
        if (isCampaignValidForSave(campaign)) {
            if (campaign.isHuman()) {
                Question question = questionService.save(campaign.getQuestion());
                Question fetchedQuestion = questionService.getByIdWithDependencies(question.getId());
                campaign.setQuestion(fetchedQuestion);
            } else {
                campaign.setMachineConfig(machineConfigService.save(campaign.getMachineConfig()));
            }
            if (campaign.getId() != null) {
                campaign = campaignService.merge(campaign);
            } else {
                campaignService.saveOrUpdate(campaign);
            }
            registerCampaign(campaigns, campaign);
        }
    }

    /**
     * Requires a non-null campaign with title, UUID, creation date, type, executing type, status
     * and origination, plus a question for human or a machine config for other tasks.
     */
    private boolean isCampaignValidForSave(Campaign campaign) {
        return campaign != null && isCampaignRequiredFieldsFilled(campaign) && campaign.getUuid() != null
                && campaign.getTitle() != null && campaign.getCreatioDate() != null && campaign.getType() != null
                && campaign.getExecutingType() != null && campaign.getStatus() != null
                && campaign.getOrigination() != null;
    }

    private boolean isCampaignRequiredFieldsFilled(Campaign campaign) {
        if (campaign.getTitle() == null) {
            return false;
        }
        // Any task that is not human needs a machine config here, not only MACHINE ones.
        if (campaign.isHuman()) {
            return campaign.getQuestion() != null;
        } else {
            return campaign.getMachineConfig() != null;
        }
    }

    /**
     * Registration overwrites any entry with the same UUID.
     */
    private void registerCampaignMap(Map<String, CampaignMap> campaignMaps, CampaignMap campaignMap) {
        String uuid = campaignMap.getUuid();
        logger.debug("Registering campaignMap with UUID ='{}'", uuid);
        campaignMaps.put(uuid, campaignMap);
    }

    private void registerBusinessRule(Map<String, BusinessRule> rules, BusinessRule businessRule) {
        String uuid = businessRule.getUuid();
        logger.debug("Registering rule with UUID ='{}'", uuid);
        rules.put(uuid, businessRule);
    }

    private void registerCampaign(Map<String, Campaign> campaigns, Campaign campaign) {
        String uuid = campaign.getUuid();
        logger.debug("Registering campaign with UUID ='{}'", uuid);
        campaigns.put(uuid, campaign);
    }

    /**
     * Returns a stored campaign regardless of its executing type; otherwise builds a new unsaved
     * one whose generated UUID is replaced by the requested UUID.
     */
    private Campaign getCampaign(String campaignUUID, ExecutingTypeEnum executingType) {
        logger.debug("Trying to load existing campaign type = '{}' , UUID = '{}'", executingType, campaignUUID);

        Campaign campaign = fetchCampaign(campaignUUID);
        if (campaign != null) {
            return campaign;
        }

        logger.debug("Creating new campaign type = '{}' , UUID = '{}'", executingType, campaignUUID);
        Campaign newCampaign = createNewCampaign(executingType);
        newCampaign.setExecutingType(executingType);
        newCampaign.setUuid(campaignUUID);
        return newCampaign;
    }

    /**
     * Defaults a new task to SINGLE, ACTIVE, created automatically, dated now, with a random UUID;
     * it has no title, so it cannot pass isCampaignValidForSave until one is set along with a
     * question or machine config.
     */
    private Campaign createNewCampaign(ExecutingTypeEnum executingType) {
        Campaign newCampaign = new Campaign();
        newCampaign.setUuid(UUIDUtils.generateUUID());
        newCampaign.setCreatioDate(new Date());
        newCampaign.setType(CampaignType.SINGLE);
        newCampaign.setStatus(CampaignStatus.ACTIVE);
        newCampaign.setOrigination(Origination.CREATED_AUTOMATICALLY);
        newCampaign.setExecutingType(executingType);

        return newCampaign;
    }

    /**
     * New rules start with empty content and a random UUID; callers may replace the UUID.
     */
    private BusinessRule createBusinessRule() {
        BusinessRule newRule = new BusinessRule();
        newRule.setEmptyContent();
        newRule.setUuid(UUIDUtils.generateUUID());
        return newRule;
    }

    /**
     * Gathers every income and outcome link of every step into one set, clears both collections on
     * each step, and deletes the gathered links in a single call; nothing is deleted when there
     * are none.
     */
    private void deleteAllLinks(Campaign campaign) {
        Set<CompositeStepLink> oldStepLinks = new HashSet<>();

        for (CampaignMap campaignMap : campaign.getCampaignMaps()) {
            oldStepLinks.addAll(campaignMap.getIncomeLinks());
            campaignMap.getIncomeLinks().clear();

            oldStepLinks.addAll(campaignMap.getOutcomeLinks());
            campaignMap.getOutcomeLinks().clear();
        }

        // Old links are removed before the campaignMaps are rebuilt and linked again
        if (!oldStepLinks.isEmpty()) {
            compositeStepLinkService.delete(oldStepLinks);
        }
    }

    /**
     * A persisted campaign is merged and the returned instance replaces the argument; a new one is
     * saved in place. Its non-deleted steps are then registered in the given map.
     */
    private Campaign makePersistent(Campaign campaign, Map<String, CampaignMap> campaignMaps) {
        if (campaign.getId() != null) {
            campaign = campaignService.merge(campaign);
        } else {
            campaignService.saveOrUpdate(campaign);
        }
        initializeCampaignMaps(campaign, campaignMaps);
        return campaign;
    }

    private void initializeCampaignMaps(Campaign persistentCampaign, Map<String, CampaignMap> campaignMaps) {
        for (CampaignMap campaignMap : persistentCampaign.getCampaignMaps()) {
            if (!campaignMap.isDeleted()) {
                campaignMaps.put(campaignMap.getUuid(), campaignMap);
            }
        }
    }

    /**
     * Numbers only maps still holding the marker, starting at 2 and in the collection's iteration
     * order, e.g. three reset maps get 2, 3 and 4; maps with an index are left alone.
     */
    private void updateCampaignMapsStepIndexes(Collection<CampaignMap> campaignMaps) {
        int currentStepIndex = 2;
        for (CampaignMap campaignMap : campaignMaps) {
            if (STEP_INDEX_NOT_DEFINED == campaignMap.getStepIndex()) {
                campaignMap.setStepIndex(currentStepIndex);
                currentStepIndex++;
            }
        }
    }

    /**
     * Reconciles stored steps with the graph: each task and sub-end cell reuses the registered map
     * with its campaign-map UUID or gets a new one, then takes its flags, position, task, block
     * size and rule from the cell and context. Registered maps no cell matches are soft-deleted,
     * new maps are saved, and the end map is ensured.
     */
    private void buildCampaignMaps(Campaign campaign, WorkFlowContext workFlowContext, IGraphModel graphModel) {
        Map<String, CampaignMap> campaignMaps = workFlowContext.getCampaignMaps();
        Set<String> actualCampaignMap = new HashSet<String>();
        // The end step's UUID is counted as present up front, so its map is never soft-deleted
        // even though end cells are not in the loop below.
        actualCampaignMap.add(WorkflowDesignerUtil.getCampaignMapUUID(getEndElement(graphModel)));

        // new step campaign maps
        Set<CampaignMap> newCampaignMaps = new HashSet<>();
        Set<mxCell> taskElements = graphModel.getTaskElements();
        Set<mxCell> subEndElements = graphModel.getSubEndElements();
        Set<mxCell> stepElements = new HashSet<>(taskElements.size() + subEndElements.size());
        stepElements.addAll(taskElements);
        stepElements.addAll(subEndElements);

        // Automation is applied before the loop, and only to maps already registered; new maps
        // instead take the automated UUID from their cell when created.
        if (workFlowContext.getRun() != null) {
            processAutomation(campaign, workFlowContext.getRun(),
                              campaignMaps, stepElements);
        }

        for (mxCell step : stepElements) {
            String campaignUUID = WorkflowDesignerUtil.getTaskUUID(step);
            String campaignMapUUID = WorkflowDesignerUtil.getCampaignMapUUID(step);
            // The assertion runs only when assertions are enabled.
            assert StringUtils.isNotBlank(campaignMapUUID) : "campaignMapUUID is blank";
            CampaignMap campaignMap;
            if (campaignMaps.containsKey(campaignMapUUID)) {
                campaignMap = campaignMaps.get(campaignMapUUID);
                actualCampaignMap.add(campaignMapUUID);
            } else {
                campaignMap = getNewCampaignMap(campaign);
                campaignMap.setUuid(campaignMapUUID);
                campaignMap.setAutomatedCampaignUuid(WorkflowDesignerUtil.getAutomatedCampaignUUID(step));
                newCampaignMaps.add(campaignMap);
            }
            if (WorkflowDesignerUtil.isMachineTaskCell(step)) {
                campaignMap.setStreamed(WorkflowDesignerUtil.isStreamed(step));
            }
            campaignMap.setActivateTracking(WorkflowDesignerUtil.isTrackingStartedSTP(step));
            campaignMap.setSkipForSTPCalculation(WorkflowDesignerUtil.isStepExcludedSTP(step));
            // Reset stepIndex since it will be regenerated
            campaignMap.setStepIndex(STEP_INDEX_NOT_DEFINED);
            Campaign currentCampaign;
            if (WorkflowDesignerUtil.isSubEndCell(step)) {
                campaignMap.setStepPosition(StepPositionEnum.SUBEND);
                // A sub-end keeps the task its map already has; only a new sub-end map falls back
                // to the default end task from the context's task map.
                if (campaignMap.getCampaign() != null) {
                    currentCampaign = campaignMap.getCampaign();
                } else {
                    currentCampaign = workFlowContext.getCampaigns().get(DefaultTaskName.DEFAULT_END_TASK_NAME.getName());
                }
            } else {
                campaignMap.setStepPosition(StepPositionEnum.INTERMEDIATE);
                currentCampaign = workFlowContext.getCampaigns().get(campaignUUID);
                // Block size is set for intermediate steps only; sub-ends keep whatever their map
                // already holds.
                campaignMap.setBlockSize(getBlockSize(currentCampaign));
            }
            campaignMap.setCampaign(currentCampaign);
            String ruleUUID = WorkflowDesignerUtil.getRuleUUIDForStep(step);
            BusinessRule currentRule = workFlowContext.getRules().get(ruleUUID);
            campaignMap.setBusinessRule(currentRule);
        }

        //steps to delete
        Collection<String> deletedCampaignMaps = CollectionUtils.subtract(workFlowContext.getCampaignMaps().keySet(),
                actualCampaignMap);

        deleteCampaignMaps(campaign, campaignMaps, deletedCampaignMaps);
        addNewCampaignMaps(campaign, campaignMaps, newCampaignMaps);
        addEndCampaignMap(campaign, workFlowContext.getCampaigns().get(DefaultTaskName.DEFAULT_END_TASK_NAME.getName()), graphModel, campaignMaps);
    }

    @Override
    public void processAutomation(Campaign campaign, Run run,
                                  Map<String, CampaignMap> campaignMaps,
                                  Set<mxCell> stepElements) {
        Optional<mxCell> stepWithAutomatedCampaignUUID = stepElements.stream()
                                                                     .filter(step ->
                                                                             WorkflowDesignerUtil.getAutomatedCampaignUUID(step) != null &&
                                                                                     !WorkflowDesignerUtil.getAutomatedCampaignUUID(step).isEmpty())
                                                                     .findFirst();
        if (stepWithAutomatedCampaignUUID.isPresent()) {
            logger.debug("Step with automated campaign uuid: {} found. " +
                            "Running workflow for BP and setting AutomatedCampaignUUID to all steps",
                    WorkflowDesignerUtil.getAutomatedCampaignUUID(stepWithAutomatedCampaignUUID.get()));
            stepElements.forEach(step -> {
                String campaignMapUUID = WorkflowDesignerUtil.getCampaignMapUUID(step);
                CampaignMap campaignMap = campaignMaps.get(campaignMapUUID);
                if (campaignMap != null) {
                    String automatedCampaignUUID = WorkflowDesignerUtil.getAutomatedCampaignUUID(step);
                    campaignMap.setAutomatedCampaignUuid(automatedCampaignUUID);
                    logger.debug("Step [ CampaignMapUUID: {} | AutomatedCampaignUUID: {} ]",
                                    campaignMapUUID, automatedCampaignUUID);
                }
            });
        } else {
            AutomationConfig automationConfig = run.getActiveCampaign().getAutomationConfig();
            if (automationConfig != null) {
                flowForTask(campaign, campaignMaps, stepElements);
            } else {
                logger.debug("AutomationConfig for campaign {} not found", campaign.getUuid());
            }
        }
    }

    /**
     * Stamps the composite's own UUID as the automated campaign of every registered step, but only
     * when the composite itself has an automation config.
     */
    private void flowForTask(Campaign campaign, Map<String, CampaignMap> campaignMaps, Set<mxCell> stepElements) {
        logger.debug("Running workflow for task and setting AutomatedCampaignUUID according task recommendation.");
        AutomationConfig automationConfig = campaign.getAutomationConfig();
        if (automationConfig != null) {
            logger.debug("Automation config for campaign {} found", campaign.getUuid());
            String automatedCampaignUuid = campaign.getUuid();
            stepElements.forEach(step -> {
                String campaignMapUUID = WorkflowDesignerUtil.getCampaignMapUUID(step);
                CampaignMap campaignMap = campaignMaps.get(campaignMapUUID);
                // new steps have no campaignMap yet
                if (campaignMap != null) {
                    campaignMap.setAutomatedCampaignUuid(automatedCampaignUuid);
                }
            });
        } else {
            logger.debug("Automation config for campaign {} is not found", campaign.getUuid());
        }
    }

    /**
     * A missing end map is created with index equal to the step count and the end rule, saved,
     * registered and added to the campaign; an existing one has its rule loaded and its index
     * reset to the step count.
     */
    private void addEndCampaignMap(Campaign campaign, Campaign endStepCampaign, IGraphModel graphModel,
            Map<String, CampaignMap> campaignMaps) {
        String campaignMapUUID = WorkflowDesignerUtil.getCampaignMapUUID(getEndElement(graphModel));

        if (!campaignMaps.containsKey(campaignMapUUID)) {
            CampaignMap endStepCampaignMap = createEndCampaignMap(campaign, endStepCampaign, campaignMapUUID,
                    getStepCount(graphModel));
            registerCampaignMap(campaignMaps, endStepCampaignMap);
            campaign.getCampaignMaps().add(endStepCampaignMap);
        } else {
            CampaignMap endCampaignMap = campaignMaps.get(campaignMapUUID);
            // Forces the lazily loaded rule to be initialized while the session is open.
            Hibernate.initialize(endCampaignMap.getBusinessRule());
            endCampaignMap.setStepIndex(getStepCount(graphModel));
        }
    }

    /**
     * Counts task cells, sub-end cells and one end element, e.g. 3 tasks and 1 sub-end give 3 + 1
     * + 1 = 5.
     */
    private int getStepCount(IGraphModel graphModel) {
        final int END_ELEMENT = 1;
        return graphModel.getTaskElements().size() + graphModel.getSubEndElements().size() + END_ELEMENT;
    }

    /**
     * Takes whatever end element the set yields first; an empty set makes next() throw
     * NoSuchElementException.
     */
    private mxCell getEndElement(IGraphModel graphModel) {
        return graphModel.getEndElements().iterator().next();
    }

    private CampaignMap createEndCampaignMap(Campaign campaign, Campaign endStepCampaign, String campaignMapUUID,
                                             int stepIndex) {
        CampaignMap campaignMap = getNewCampaignMap(campaign);

        campaignMap.setUuid(campaignMapUUID);
        campaignMap.setStepPosition(StepPositionEnum.END);
        campaignMap.setStepIndex(stepIndex);
        campaignMap.setCampaign(endStepCampaign);
        campaignMap.setBusinessRule(getEndBusinessRule());

        return campaignService.saveCampaignMap(campaignMap);
    }

    /**
     * The end rule is looked up by this exact rule name.
     */
    private BusinessRule getEndBusinessRule() {
        return ruleService.findAnyRuleByName("Business Process: End Rule");
    }

    /**
     * Only the parent is set; callers fill in UUID, position, task and rule.
     */
    private CampaignMap getNewCampaignMap(Campaign campaign) {
        CampaignMap campaignMap = new CampaignMap();
        campaignMap.setParent(campaign);
        return campaignMap;
    }

    /**
     * Human tasks use their question's block size; machine or missing tasks use the default of 1.
     */
    private Integer getBlockSize(Campaign currentCampaign) {
        if (currentCampaign != null && currentCampaign.isHuman()) {
            return currentCampaign.getQuestion().getBlockSize();
        }
        return DEFAULT_BLOCK_SIZE;
    }

    /**
     * Deletion is soft: the map stays in the campaign's collection flagged deleted, and leaves the
     * context registry so later steps ignore it.
     */
    private void deleteCampaignMaps(Campaign campaign, Map<String, CampaignMap> campaignMaps,
            Collection<String> deletedCampaignMaps) {
        for (CampaignMap campaignMap : campaign.getCampaignMaps()) {
            String campaignMapUUID = campaignMap.getUuid();

            if (deletedCampaignMaps.contains(campaignMapUUID)) {
                campaignMap.setDeleted(true);
                campaignMaps.remove(campaignMapUUID);
                logger.debug("CampaignMap {} was deleted", campaignMapUUID);
            }
        }
    }

    /**
     * Each new map is saved first and the saved instance is what gets registered and added to the
     * campaign.
     */
    private void addNewCampaignMaps(Campaign campaign, Map<String, CampaignMap> campaignMaps,
            Set<CampaignMap> newCampaignMaps) {
        for (CampaignMap campaignMap : newCampaignMaps) {
            CampaignMap savedCampaignMap = campaignService.saveCampaignMap(campaignMap);
            campaignMaps.put(savedCampaignMap.getUuid(), savedCampaignMap);
            campaign.getCampaignMaps().add(savedCampaignMap);
        }
    }

    /**
     * Returns the stored maps, keyed by UUID, whose UUID is absent from the merged campaign's
     * collection, e.g. stored A, B, C against merged A, B gives {C}.
     */
    private Map<String, CampaignMap> findLostCampaignMapForSmoothDelete(Set<CampaignMap> compositeMapInDB,
            Campaign compositeInMemory) {
        List<String> campaignMapInMemory = new ArrayList<String>();
        for (CampaignMap campaignMap : compositeInMemory.getCampaignMaps()) {
            campaignMapInMemory.add(campaignMap.getUuid());
        }
        Map<String, CampaignMap> campaignMapShouldMarkedAsDeleted = new HashMap<>();
        for (CampaignMap campaignMap : compositeMapInDB) {
            if (!campaignMapInMemory.contains(campaignMap.getUuid())) {
                campaignMapShouldMarkedAsDeleted.put(campaignMap.getUuid(), campaignMap);
            }
        }
        return campaignMapShouldMarkedAsDeleted;
    }

    /**
     * Maps still absent after the rebuild are flagged deleted and added back to the collection; a
     * lost UUID that a rebuilt map now carries is not added again.
     */
    private void addCampaignMapForSmoothDelete(Campaign compositeInMemory,
            Map<String, CampaignMap> campaignMapShouldMarkedAsDeleted) {
        List<String> campaignMapInMemory = new ArrayList<String>();
        for (CampaignMap campaignMap : compositeInMemory.getCampaignMaps()) {
            campaignMapInMemory.add(campaignMap.getUuid());
        }
        for (Map.Entry<String, CampaignMap> entry : campaignMapShouldMarkedAsDeleted.entrySet()) {
            if (!campaignMapInMemory.contains(entry.getKey())) {
                CampaignMap campaignMap = entry.getValue();
                campaignMap.setDeleted(true);
                compositeInMemory.getCampaignMaps().add(campaignMap);
            }
        }
    }

    /**
     * Progress of a single step run.
     */
    static class ProgressInfo {
        /**
         * Immutable snapshot of one step run's progress; status holds "active" or "completed" as
         * set in getProgressInfo.
         */
        private final int completedTasks;
        private final String runUUID;
        private final String status;
        private final int totalTasks;

        /**
         * Argument order (completed, total, run UUID, status) differs from the field order, so
         * callers must pass counts before strings.
         */
        public ProgressInfo(int completedTasks, int totalTasks, String runUUID, String status) {
            this.completedTasks = completedTasks;
            this.totalTasks = totalTasks;
            this.runUUID = runUUID;
            this.status = status;
        }

        public int getCompletedTasks() {
            return completedTasks;
        }

        public int getTotalTasks() {
            return totalTasks;
        }

        String getRunUUID() {
            return runUUID;
        }

        String getStatus() {
            return status;
        }
    }
}
