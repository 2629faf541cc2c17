/*
 * Copies a process run, optionally together with its process definition. With an independent
 * definition, the definition campaign is cloned: deeply, with renamed and saved step campaigns, or
 * shallowly. The clone is saved and post-save linking runs on it. The run is then copied onto the
 * saved clone, and old step campaign uuids are rewritten inside its description. Otherwise the run
 * copy stays on the original campaign. Both paths save the run copy in copyInstanceSettings before
 * the user and sandbox flag are set on the returned run.
 */
package com.dorsadex.run;

import com.zallero.account.model.User;
import com.zallero.crowdcontrol.service.task.composite.ICompositeCopyRunService;
import com.zallero.crowdcontrol.service.task.composite.IWorkflowDesignerCopyTaskService;
import com.zallero.crowdcontrol.service.task.composite.ProcessDefinitionCopyResults;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.run.IRunService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CopyProcessService {

	private static final Logger logger = LoggerFactory.getLogger(CopyProcessService.class);
	
	@Autowired
	private IWorkflowDesignerCopyTaskService workflowDesignerService;
	
	@Autowired
	private ICampaignService campaignService;
	
	@Autowired
	private IRunService runService;
	
	@Autowired
	private ICompositeCopyRunService compositeTaskService;
	
	@Autowired
	private IDefinitionPostSaveProcessingService definitionSaveService;

	public Run copyProcess(InstanceCopyConfiguration copyConfig,
			Run originalInstance, User user) {
		Campaign originalCampaign = originalInstance.getCampaign();
		Run copy;
		if (copyConfig.isIndependentDefinition()) {
			ProcessDefinitionCopyResults definitionCopyResults = copyProcessDefinition(
					copyConfig, originalCampaign);
			copy = copyProcessSettingsForNewDefinition(originalInstance,
					definitionCopyResults);
		} else {
			copy = copyInstanceSettings(originalInstance, originalCampaign);
		}
		copy.setCreatedBy(user);
		copy.setSandboxInd(originalInstance.isSandboxInd());
		return copy;
	}

	private ProcessDefinitionCopyResults copyProcessDefinition(
			InstanceCopyConfiguration copyConfig, Campaign originalCampaign) {
		// initDiagramElements fills these from the original campaign's diagram; campaigns feeds
		// the deep clone, and rules is used only for a workflow that is not valid.
		Map<String, Campaign> campaigns = new HashMap<String, Campaign>();
		Map<String, BusinessRule> rules = new HashMap<String, BusinessRule>();
		Map<String, CampaignMap> campaignMaps = new HashMap<String, CampaignMap>();
		workflowDesignerService.initDiagramElements(originalCampaign,
				campaigns, rules, campaignMaps);
		ProcessDefinitionCopyResults res;
		if (copyConfig.isDeepCopy()) {
			// Each step campaign is cloned with the suffix appended to its name; for example,
			// suffix "_copy" turns step "Review" into "Review_copy".
			res = workflowDesignerService
					.cloneTasksAndProcessesWithChangedNames(originalCampaign,
							campaigns,
							name -> name + copyConfig.getDeepCopySuffix());
			// Step clones are saved one by one before the cloned process's maps are pointed at
			// them.
			for (Campaign clonedStepCampaign : res.getClonedStepCampaigns()
					.values()) {
				campaignService.saveOrUpdate(clonedStepCampaign);
			}
			updateCampaignsInClonedCampaignMaps(res);
		} else {
			// Shallow path: only the process campaign itself is cloned, and no cloned step
			// campaigns are recorded in the results.
			res = new ProcessDefinitionCopyResults();
			res.setClonedProcess(originalCampaign.clone());
		}

		// Rules collected from the diagram are copied onto the clone only when the original is not
		// a valid workflow.
		if (!originalCampaign.isValidWorkflow()) {
			workflowDesignerService.copyRules(res.getClonedProcess(), rules);
		}
		res.getClonedProcess().setCreatioDate(new Date());
		res.getClonedProcess().setTitle(copyConfig.getIndependentDefinitionName());
		// The saved entity replaces the in-memory clone in the results, so post-save processing,
		// which reads its id, and the later run copy both use the persisted campaign.
		Campaign persistedProcessCampaign = campaignService.saveClonedCampaign(res.getClonedProcess());
		definitionSaveService.performPostSaveProcessing(persistedProcessCampaign);
		res.setClonedProcess(persistedProcessCampaign);
		
		logger.info(
				"Persisted process '{}' clone with new name '{}'",
				originalCampaign.getTitle(), copyConfig.getIndependentDefinitionName());
		return res;
	}

	/**
	 * Repoints each step map of the cloned process to the cloned step campaign registered under
	 * the uuid of the campaign it currently references; maps with no match keep their campaign.
	 */
	private void updateCampaignsInClonedCampaignMaps(
			ProcessDefinitionCopyResults res) {
		for (CampaignMap campaignMap : res.getClonedProcess()
				.getCampaignMaps()) {
			Campaign updatedCampaign = res.getClonedStepCampaigns()
					.get(campaignMap.getCampaign().getUuid());
			if (updatedCampaign != null) {
				campaignMap.setCampaign(updatedCampaign);
			}
		}
	}

	/**
	 * Rewrites old step campaign uuids in the copied description in place, but only when the
	 * results carry a replacement map.
	 */
	private Run copyProcessSettingsForNewDefinition(Run originalProcess,
			ProcessDefinitionCopyResults definitionCopyResults) {
		Run runCopy = copyInstanceSettings(originalProcess,
				definitionCopyResults.getClonedProcess());
		if (definitionCopyResults.getReplacedStepCampaignUuids() != null) {
			RunDescription description = runCopy.getDescription();
			updateGoldFilesAndStepDescription(definitionCopyResults,
					description);
			updateDataMapping(definitionCopyResults, description);
		}
		return runCopy;
	}

	/**
	 * The copy takes both the campaign and its title, so the run is named after the definition it
	 * now belongs to.
	 */
	private Run copyInstanceSettings(Run originalInstance,
			Campaign persistedCampaign) {
		Run runCopy = compositeTaskService.copyRun(originalInstance);
		runCopy.setCampaign(persistedCampaign);
		runCopy.setTitle(persistedCampaign.getTitle());
		return runService.save(runCopy);
	}

	/**
	 * Every occurrence of each old uuid is replaced, and replaceAll treats the old uuid as a
	 * regular expression. For example, gold files "a1/g.csv" with pair a1->b2 become "b2/g.csv".
	 * Null fields stay null.
	 */
	private void updateGoldFilesAndStepDescription(
			ProcessDefinitionCopyResults definitionCopyResults,
			RunDescription description) {
		for (Map.Entry<String, String> entry : definitionCopyResults
				.getReplacedStepCampaignUuids().entrySet()) {
			String oldUuid = entry.getKey();
			String newUuid = entry.getValue();
			String originalGoldFiles = description.getGoldFiles();
			if (originalGoldFiles != null) {
				String updatedFoldFiles = originalGoldFiles.replaceAll(oldUuid,
						newUuid);
				description.setGoldFiles(updatedFoldFiles);
			}
			String originalStepDescription = description.getStepDescription();
			if (originalStepDescription != null) {
				String updatedStepDescription = originalStepDescription
						.replaceAll(oldUuid, newUuid);
				description.setStepDescription(updatedStepDescription);
			}
		}
	}

	/**
	 * Applies the same uuid pairs to the data mapping and the gold mapping, skipping whichever is
	 * null.
	 */
	private void updateDataMapping(
			ProcessDefinitionCopyResults definitionCopyResults,
			RunDescription description) {
		for (Map.Entry<String, String> entry : definitionCopyResults
				.getReplacedStepCampaignUuids().entrySet()) {
			String oldUuid = entry.getKey();
			String newUuid = entry.getValue();
			if (description.getMapping() != null) {
				String updatedMapping = description.getMapping().replaceAll(
						oldUuid, newUuid);
				description.setMapping(updatedMapping);
			}
			if (description.getGoldMapping() != null) {
				String updatedMapping = description.getGoldMapping().replaceAll(
						oldUuid, newUuid);
				description.setGoldMapping(updatedMapping);
			}
		}
	}

}
