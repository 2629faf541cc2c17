/*
 * Prepares and copies composite workflow designs whose structure is kept as XML inside a campaign.
 * initDiagramElements reads the task, rule and campaign-map UUIDs referenced by that XML and fills
 * the caller's maps in a fixed order. It first drops map entries no longer referenced, then loads
 * from the campaign's own maps, then from the database, and finally creates blank rules and
 * campaigns for whatever is still unresolved. The UUID sets shrink at each step, so that order
 * matters. copyRules and cloneTasksAndProcessesWithChangedNames produce copies and rewrite the
 * structure to point at them. copyTask clones a step's question or machine config and saves those
 * clones when the sources have ids.
 */
package com.zallero.crowdcontrol.service.task.composite.impl;

import com.zallero.crowdcontrol.service.task.composite.IWorkflowDesignerCopyTaskService;
import com.zallero.crowdcontrol.service.task.composite.ProcessDefinitionCopyResults;
import com.zallero.crowdcontrol.workflow.designer.service.BPStructureBuilder;
import com.zallero.crowdcontrol.workflow.designer.util.WorkflowDesignerUtil;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.enums.CampaignStatus;
import com.zallero.requester.model.enums.CampaignType;
import com.zallero.requester.model.enums.CompositeCampaignVersion;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.Origination;
import com.zallero.requester.model.enums.RuleTypeEnum;
import com.zallero.requester.model.enums.TemplateTypeEnum;
import com.zallero.requester.model.enums.WorkflowRuleMode;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.question.IQuestionService;
import com.zallero.requester.service.rule.IRuleService;
import com.zallero.requester.service.usecase.IMachineConfigService;
import com.zallero.requester.util.CampaignUtils;
import com.zallero.utils.UUIDUtils;
import com.zallero.dorsadex.utils.MxGraphUtil;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGraphModel;
import com.dorsadex.service.model.DefaultTaskName;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WorkflowDesignerCopyTaskService implements IWorkflowDesignerCopyTaskService {

	private static final Logger logger = LoggerFactory.getLogger(WorkflowDesignerCopyTaskService.class);

	/**
	 * Content given to each blank rule built by createBusinessRule.
	 */
	private static final String EMPTY_CONTENT = "";

	/**
	 * UI rule type set on every rule created by createRules.
	 */
	private static final String RULE_TYPE_UI_COMPOSITE = "Composite";

	@Autowired
	private ICampaignService campaignService;

	@Autowired
	private IRuleService ruleService;

	@Autowired
	private IQuestionService questionService;

	@Autowired
	private IMachineConfigService machineConfigService;

	@Override
	@Transactional(readOnly = true)
	public void initDiagramElements(final Campaign campaign, final Map<String, Campaign> campaigns, final Map<String, BusinessRule> rules, final Map<String, CampaignMap> campaignMaps) {
		logger.debug("Starting initialization");
		String structureXml = campaign.getCompositeStructureXml();

		// Legacy campaigns with no structure get one built here. structureXml is refreshed so the
		// loading block below handles the built structure on this call.
		if (!(campaign.getCompositeCampaignVersion() == CompositeCampaignVersion.NEW_WORKFLOW)
				&& StringUtils.isBlank(structureXml)) {
			BPStructureBuilder builder = new BPStructureBuilder();
			campaign.setCompositeStructureXml(builder.buildStructureForLegacyCampaign(campaign));
			structureXml = campaign.getCompositeStructureXml();
			campaign.setValidWorkflow(true);
		}
		
		if (StringUtils.isNotBlank(structureXml)) {
			Set<String> ruleUUIDs = CampaignUtils.getRuleUUIDsFromStructure(structureXml);
			Set<String> campaignUUIDs = CampaignUtils.getTaskUUIDsFromStructure(structureXml);
			Set<String> campaignMapUUIDs =  CampaignUtils.getCampaignMapUUIDsFromStructure(structureXml);

			// Must run before any loading: it drops map entries the structure no longer references
			// and removes from the sets the UUIDs already in memory, so later steps only fetch
			// what is missing. Example: rules map holds {A, B} and the structure references {B,
			// C}; A is removed from the map, B from the set, and only C goes on to be loaded.
			syncElements(campaigns, rules, campaignMaps, campaignUUIDs, ruleUUIDs, campaignMapUUIDs);

			loadElementsFromCampaign(campaign, campaigns, rules, campaignMaps, campaignUUIDs, campaignMapUUIDs, ruleUUIDs);
			loadElementsFromDB(campaigns, rules, campaignUUIDs, ruleUUIDs);

			// Whatever rule UUIDs survive both loads exist neither in memory nor in the database,
			// so each becomes an empty workflow rule under that same UUID.
			createRules(rules, ruleUUIDs);
			if (! campaignUUIDs.isEmpty()) {
			  // Skipped when nothing is left, which avoids parsing the structure again for human
			  // tasks.
			  createCampaigns(campaigns, campaignUUIDs, structureXml);
			}
		}

		// Runs even when the structure is blank; the entry is keyed by the default end task name
		// and its value is null when no campaign with that name is found.
		loadEndStepCampaign(campaigns);
		logger.debug("Ending initialization");
	}

	@Override
	@Transactional(readOnly = true)
	public void copyRules(final Campaign campaign, final Map<String, BusinessRule> rules) {

		// Rules whose UUID is in the structure but not in the map are not cloned and keep their
		// UUID in the XML.
		Set<String> ruleUUIDs = CampaignUtils.getRuleUUIDsFromStructure(campaign.getCompositeStructureXml());
		List<String> oldUUIDs = Lists.newArrayListWithExpectedSize(ruleUUIDs.size());
		List<String> newUUIDs = Lists.newArrayListWithExpectedSize(ruleUUIDs.size());

		for (String ruleUUID : ruleUUIDs) {
			BusinessRule businessRule = rules.get(ruleUUID);
			if (businessRule != null) {
				BusinessRule newRule = businessRule.clone();
				newRule.setRuleType(RuleTypeEnum.WORKFLOW_RULE);
				// The clone is stored under the UUID it reports and the original entry stays in
				// the map, so both are present afterwards.
				rules.put(newRule.getUuid(), newRule);
				oldUUIDs.add(ruleUUID);
				newUUIDs.add(newRule.getUuid());
			}
		}
		// replaceEach pairs the two lists by index and substitutes every old UUID in one pass, so
		// an inserted UUID is not itself rescanned for replacement.
		campaign.setCompositeStructureXml(StringUtils.replaceEach(campaign.getCompositeStructureXml(), oldUUIDs.toArray(new String[oldUUIDs.size()]), newUUIDs.toArray(new String[newUUIDs.size()])));

	}

	@Override
	@Transactional
	public ProcessDefinitionCopyResults cloneTasksAndProcessesWithChangedNames(final Campaign originalProcess, final Map<String, Campaign> campaigns, final Function<String, String> titleChangeFunc) {

		final Campaign clonedProcess = originalProcess.clone();
		final mxGraphModel model = MxGraphUtil.xmlToGraphModel(clonedProcess.getCompositeStructureXml());
		model.beginUpdate();
		// Keyed by the original task UUID so several cells pointing at one task share a single
		// clone and copyTask runs at most once per task.
		final Map<String/*old task uuid*/, Campaign> clonedStepCampaigns = new HashMap<>();

		// update elements with new names and uuids
		for (Object element : model.getCells().values()) {
			mxCell cell = ((mxCell) element);
			if (WorkflowDesignerUtil.isTaskCell(cell)) {
				String taskUuid = cell.getAttribute("taskUUID");
				// Task cells whose taskUUID has no campaign in the map are left untouched.
				Campaign task = campaigns.get(taskUuid);
				// if task is null - it means that it is br and not a campaign.
				if (task != null) {
					String newTitle = titleChangeFunc.apply(task.getTitle());
					//clone campaign if it was not cloned before
					Campaign stepCampaignClone = clonedStepCampaigns.computeIfAbsent(taskUuid, (k) -> {
						return copyTask(newTitle, task);
					});
					updateSomeCellAttributes(cell, newTitle, stepCampaignClone.getUuid(), titleChangeFunc);
				}
			} else if (WorkflowDesignerUtil.isBusinessProcessCell(cell)) {
				updateProcessCell(titleChangeFunc, cell);
			}
		}

		model.endUpdate();

		// The XML is rebuilt only after endUpdate, so it reflects every attribute change made in
		// the loop.
		String updatedXml = MxGraphUtil.graphModelToXml(model, false);
		clonedProcess.setCompositeStructureXml(updatedXml);

		ProcessDefinitionCopyResults definitionCopy = new ProcessDefinitionCopyResults();
		definitionCopy.setClonedProcess(clonedProcess);
		definitionCopy.setClonedStepCampaigns(clonedStepCampaigns);

		return definitionCopy;
	}

	/**
	 * Points the cell at the cloned task and renames it. The label is passed through
	 * titleChangeFunc only when non-empty; e.g. with a function appending " (copy)", label
	 * "Review" becomes "Review (copy)".
	 */
	private static void updateSomeCellAttributes(mxCell cell, String newTitle, String taskUuid, Function<String, String> titleChangeFunc) {

		String taskLabel = cell.getAttribute("label");

		cell.setAttribute("name", newTitle);
		cell.setAttribute("taskUUID", taskUuid);

		if (StringUtils.isNotEmpty(taskLabel)) {
			String newLabel = titleChangeFunc.apply(taskLabel);
			cell.setAttribute("label", newLabel);
		}
	}

	private void updateProcessCell(Function<String, String> titleChangeFunc, mxCell cell) {
		// Unlike task labels, the name goes to titleChangeFunc with no emptiness check.
		String originalName = cell.getAttribute("name");

		String updatedName = titleChangeFunc.apply(originalName);
		cell.setAttribute("name", updatedName);
	}

	/**
	 * Creates campaign copy with saving to database.
	 * <p>
	 *   if pointed campaign is saved in db the return copy is saved too.
	 *
	 *
	 * @param name - the new name for the task
	 * @param task - the task to copy
	 * @return - the new task.
	 * */
	@Override
	@Transactional
	public Campaign copyTask(String name, Campaign task) {
		// Double quotes become single quotes in the name used for the question, templates and
		// machine config, because changeTaskNameInTemplate writes it inside a double-quoted title
		// attribute. The campaign title keeps the name as given, e.g. Check "A" stays as the title
		// while the question is titled Check 'A'.
		String processedTaskName = name;
		if (StringUtils.isNotBlank(name)) {
			processedTaskName = name.replace("\"", "'");
		}
		Campaign copy = task.clone();
		copy.setTitle(name);

		// A human task without a question copies nothing further, even if it has a machine config.
		if (task.isHuman() && task.getQuestion() != null) {
			copy.setQuestion(copyQuestion(processedTaskName, task.getQuestion()));
			changeTaskNameInTemplate(copy, processedTaskName);
		} else if(task.getMachineConfig() != null) {
			copy.setMachineConfig(copyMachineConfig(processedTaskName, task.getMachineConfig()));
		}
		return copy;
	}

	/** Changes the task name in the instruction's template based on the copy name.
	 * <br>
	 * Assumption:
	 * <br>
	 * Template has the following format <@instructions title="&ltTemplateName&gt">html-data</@instructions>
	 * <br>
	 * Example: <@instructions title="Task 1"><h2>Task 1</h2></@instructions>
	 * <br>
	 * This template produces the header with name. On the copy the task name is changed in this part.
	 * <br>
	 * Note: the logic below will replace all instructions parts such as
	 * <br>
	 * <@instructions title="task1">T1</@instructions><@instructions title="task2">T2</@instructions> by T-copy-of-task</@instructions>
	 * <br>
	 * @param copy copy of the task with new name but with contens data.
	 * @param newName the new task name
	 */
	private void changeTaskNameInTemplate(Campaign copy, String newName) {
		// Group 1 is the opening tag up to the title's closing quote and group 2 is the title. The
		// greedy [\s\S]* runs to the last closing tag, so one match spans from the first
		// instructions block to the last. Example: title="Task 1" becomes title="<h2>New</h2>".
		Pattern p = Pattern.compile("(<@instructions[\\s]*title=\"(.*?)\").*?>[\\s\\S]*</@instructions>");
		String newNameHtmlWrapped = "<h2>" + newName + "</h2>";

		for (Template template : copy.getQuestion().getTemplates()) {
			if (template.getType() == TemplateTypeEnum.TASK) {
				// The matcher keeps scanning the content it was created with, while each
				// replacement is applied to the latest content, and replace changes every
				// occurrence of the matched opening tag.
				Matcher matcher = p.matcher(template.getContent());
				while (matcher.find()) {
					final String instructionsWithTitle = matcher.group(1);
					final String titleOriginal = matcher.group(2); // original title is in the title="..."
					final String instructionsWithNewTitle = instructionsWithTitle.replace(titleOriginal, newNameHtmlWrapped);
					final String newContent = template.getContent().replace(instructionsWithTitle, instructionsWithNewTitle);
					template.setContent(newContent);
				}
			}
		}
	}

	/** Copy question with changing question name(title) as well.
	 * <br> If question is with id = it is saved to db as well.
	 *     otherwise it is not stored.
	 * */
	private Question copyQuestion(String name, Question question) {

		Question sourceQuestion = question;
		// A stored question is reloaded with its dependencies before cloning, so the clone carries
		// them. Its copy is then saved and the saved instance is returned; an unsaved source
		// yields an unsaved copy.
		boolean isQuestionStored = sourceQuestion.getId() != null;
		if (isQuestionStored) {
			sourceQuestion = questionService.getByIdWithDependencies(sourceQuestion.getId());
		}
		Question copyQuestion = sourceQuestion.clone();
		copyQuestion.setTitle(name);
		// Only the hit template is renamed, and only if present; other templates keep their names.
		Template template = copyQuestion.getHitTemplate();
		if (template != null) {
			template.setName(name);
		}

		if (isQuestionStored) {
			copyQuestion = questionService.save(copyQuestion);
		}

		return copyQuestion;
	}

	/** Copy machine configuration for task.
	 * <br> If the source configuration has an id, the copy is saved as well.
	 * */
	private MachineConfig copyMachineConfig(String name, MachineConfig machineConfig) {
		boolean isConfigStored = machineConfig.getId() != null;
		MachineConfig copyConfig = machineConfig.clone();
		copyConfig.setName(name);
		// The template is cloned separately so the copy gets its own instance. A config without a
		// template fails here with a NullPointerException.
		copyConfig.setTemplate(machineConfig.getTemplate().clone());
		if (isConfigStored) {
			copyConfig = machineConfigService.save(copyConfig);
		}
		return copyConfig;
	}

	/**
	 * Each register method keys the map by the entity's own UUID, so a later entry with the same
	 * UUID replaces the earlier one.
	 */
	private void registerCampaignMap(final Map<String, CampaignMap> campaignMaps, final CampaignMap campaignMap) {
		final String uuid = campaignMap.getUuid();
		logger.debug(String.format("Registering campaignMap with UUID ='%s'", uuid));
		campaignMaps.put(uuid, campaignMap);
	}

	private void registerBusinessRule(final Map<String, BusinessRule> rules, final BusinessRule businessRule) {
		final String uuid = businessRule.getUuid();
		logger.debug(String.format("Registering rule with UUID ='%s'", uuid));
		rules.put(uuid, businessRule);
	}

	private void registerCampaign(final Map<String, Campaign> campaigns, final Campaign campaign) {
		final String uuid = campaign.getUuid();
		logger.debug(String.format("Registering campaign with UUID ='%s'", uuid));
		campaigns.put(uuid, campaign);
	}

	private void syncElements(final Map<String, Campaign> campaigns, final Map<String, BusinessRule> rules, final Map<String, CampaignMap> campaignMaps, final Set<String> campaignUUIDs, final Set<String> ruleUUIDs, final Set<String> campaignMapUUIDs) {
		syncCampaignElements(campaigns, campaignUUIDs);
		syncRuleElements(rules, ruleUUIDs);
		syncCampaignMapElements(campaignMaps, campaignMapUUIDs);
	}

	private void syncCampaignMapElements(final Map<String, CampaignMap> campaignMaps, final Set<String> campaignMapUUIDs) {
		// The keys are copied first because entries are removed from the map inside the loop.
		// Set.remove returns true only for referenced UUIDs, which both keeps the entry and marks
		// it as no longer needing to be loaded.
		final Set<String> campaignMapsUUIDsFromMemory = new HashSet<>(campaignMaps.keySet());
		for (String campaignMapUUID : campaignMapsUUIDsFromMemory) {
			if (!campaignMapUUIDs.remove(campaignMapUUID)) {
				campaignMaps.remove(campaignMapUUID);
			}
		}
	}

	private void syncRuleElements(final Map<String, BusinessRule> rules, final Set<String> ruleUUIDs) {
		// Same pattern as for campaign maps: unreferenced rules leave the map, and referenced ones
		// leave the pending set.
		final Set<String> ruleUUIDsFromMemory = new HashSet<>(rules.keySet());
		for (String ruleUUID : ruleUUIDsFromMemory) {
			if (!ruleUUIDs.remove(ruleUUID)) {
				rules.remove(ruleUUID);
			}
		}
	}

	private void syncCampaignElements(final Map<String, Campaign> campaigns, final Set<String> campaignUUIDs) {
		// Same pattern for campaigns: the pending set ends up holding only campaign UUIDs not yet
		// in the map.
		final Set<String> campaignUUIDsFromMemory = new HashSet<>(campaigns.keySet());
		for (String campaignUUID : campaignUUIDsFromMemory) {
			if (!campaignUUIDs.remove(campaignUUID)) {
				campaigns.remove(campaignUUID);
			}
		}
	}
	private void loadElementsFromCampaign(final Campaign campaign, final Map<String, Campaign> campaigns, final Map<String, BusinessRule> rules, final Map<String, CampaignMap> campaignMaps,
			final Set<String> campaignUUIDs, final Set<String> campaignMapUUIDs, final Set<String> ruleUUIDs) {
		logger.debug("Init elements from loaded campaign");
		// Only non-deleted maps are considered, and each map's campaign is expected to be
		// non-null.
		for (CampaignMap campaignMap : campaign.getNonDeletedCampaignMaps()) {
			Campaign singleCampaign = campaignMap.getCampaign();
			// remove succeeds only while a UUID is still pending, so entries already in memory are
			// not overwritten and a campaign shared by several maps is registered once.
			if (campaignUUIDs.remove(singleCampaign.getUuid())) {
				registerCampaign(campaigns, singleCampaign);
			}
			final BusinessRule businessRule = campaignMap.getBusinessRule();
			if (businessRule != null && ruleUUIDs.remove(businessRule.getUuid())) {
				registerBusinessRule(rules, businessRule);
			}
			if (campaignMapUUIDs.remove(campaignMap.getUuid())) {
				registerCampaignMap(campaignMaps, campaignMap);
			}
		}
	}

	private void loadElementsFromDB(final Map<String, Campaign> campaigns, final Map<String, BusinessRule> rules, final Set<String> campaignUUIDs, final Set<String> ruleUUIDs) {
		loadCampaigns(campaigns, campaignUUIDs);
		loadRules(rules, ruleUUIDs);
	}

	private void loadCampaigns(final Map<String, Campaign> campaigns, final Set<String> campaignUUIDs) {

		if (!campaignUUIDs.isEmpty()) {
			// One batch fetch. UUIDs found are removed from the set, and those not found stay
			// there for createCampaigns to build.
			final List<Campaign> campaignsToAdd = campaignService.getByUUIDsWithDependencies(campaignUUIDs);
			for (Campaign campaignToAdd : campaignsToAdd) {
				registerCampaign(campaigns, campaignToAdd);
				campaignUUIDs.remove(campaignToAdd.getUuid());
			}
		}

	}

	private void loadEndStepCampaign(final Map<String, Campaign> campaigns) {
		campaigns.put(DefaultTaskName.DEFAULT_END_TASK_NAME.getName(), getEndStepCampaign());
	}


	private void loadRules(final Map<String, BusinessRule> rules, final Set<String> ruleUUIDs) {
		if (!ruleUUIDs.isEmpty()) {
			// Same as for campaigns: rules found in the database leave the pending set, and the
			// rest are created blank by createRules.
			for (BusinessRule businessRuleToAdd : ruleService.getByUUIDs(ruleUUIDs, "template")) {
				registerBusinessRule(rules, businessRuleToAdd);
				ruleUUIDs.remove(businessRuleToAdd.getUuid());
			}
		}
	}

	private void createCampaigns(final Map<String, Campaign> campaigns, final Set<String> campaignsToCreate, final String structureXml) {
		// The structure decides the executing type: human task UUIDs get HUMAN, every other
		// pending UUID gets MACHINE.
		Set<String> humanTasks = CampaignUtils.getHumanTaskUUIDsFromStructure(structureXml);
		for (String campaignUUID : campaignsToCreate) {
			Campaign newCampaign = createNewCampaign(humanTasks.contains(campaignUUID) ? ExecutingTypeEnum.HUMAN : ExecutingTypeEnum.MACHINE);
			// Overwrites the random UUID from createNewCampaign so the new campaign matches the
			// reference in the structure.
			newCampaign.setUuid(campaignUUID);
			registerCampaign(campaigns, newCampaign);
		}
	}

	private void createRules(final Map<String, BusinessRule> rules, final Collection<String> rulesToCreate) {
		for (String ruleUUID : rulesToCreate) {
			final BusinessRule newRule = createBusinessRule();
			newRule.setRuleType(RuleTypeEnum.WORKFLOW_RULE);
			newRule.setRuleTypeUI(RULE_TYPE_UI_COMPOSITE);
			newRule.setWorkflowRuleMode(WorkflowRuleMode.SIMPLE);
			// As with campaigns, the generated UUID is replaced by the one the structure
			// references.
			newRule.setUuid(ruleUUID);
			registerBusinessRule(rules, newRule);
		}
	}

	/**
	 * Defaults for a campaign created automatically: single, active, dated now, with a fresh
	 * random UUID the caller may replace.
	 */
	private Campaign createNewCampaign(final ExecutingTypeEnum executingType) {
		final Campaign newCampaign = new Campaign();
		newCampaign.setUuid(UUIDUtils.generateUUID());
		newCampaign.setCreatioDate(new Date());
		newCampaign.setType(CampaignType.SINGLE);
		newCampaign.setStatus(CampaignStatus.ACTIVE);
		newCampaign.setOrigination(Origination.CREATED_AUTOMATICALLY);
		newCampaign.setExecutingType(executingType);
		return newCampaign;
	}

	private BusinessRule createBusinessRule() {
		final BusinessRule newRule = new BusinessRule();
		newRule.setContent(EMPTY_CONTENT);
		newRule.setUuid(UUIDUtils.generateUUID());
		return newRule;
	}

	private Campaign getEndStepCampaign() {
		// Looks up the end step by its default name and takes the first match, or null when the
		// list is empty.
		List<Campaign> campaigns = campaignService.findByName(DefaultTaskName.DEFAULT_END_TASK_NAME.getName());
		return Iterables.getFirst(campaigns, null);
	}

}
