/*
 * Copies a task run into a new draft run. The copy either shares the original's active campaign or
 * gets a fresh copy of that campaign under a new name. The public copyTask first builds an unsaved
 * run from the original's settings. It then sets the run's campaign, trims the step description
 * map to that campaign's entry and saves the run. Finally it copies the original's stream to the
 * new run when one exists.
 */
package com.dorsadex.run;

import com.zallero.account.model.User;
import com.zallero.crowdcontrol.service.task.composite.IWorkflowDesignerCopyTaskService;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.model.StepDescription;
import com.zallero.requester.model.StreamDescription;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.enums.RunTypeEnum;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.run.IStreamService;
import com.zallero.utils.UUIDUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CopyTaskService {

	private static final Logger logger = LoggerFactory.getLogger(CopyTaskService.class);
	
	@Autowired
	private IRunService runService;
	
	@Autowired
	private IWorkflowDesignerCopyTaskService workflowDesignerService;
	
	@Autowired
	private ICampaignService campaignService;
	
	@Autowired
	private IStreamService streamService;

	/**
	 * Both branches replace the campaign set by the private copyTask with the active campaign or
	 * its independent copy; definitionUuid records which one, for the step description trim.
	 */
	public Run copyTask(InstanceCopyConfiguration copyConfig,
			Run originalInstance, User user) {
		Run copy = copyTask(originalInstance, user);
		String definitionUuid;
		if (copyConfig.isIndependentDefinition()) {
			String newName = copyConfig.getIndependentDefinitionName();
			// The independent definition is saved, its uuid is written into the cloned
			// description's mappings, and the run takes its question and title.
			Campaign independentDefinition = workflowDesignerService.copyTask(
					newName, originalInstance.getActiveCampaign());
			campaignService.saveOrUpdate(independentDefinition);
			logger.info("User '{}' created independent task campaign copy {}",
					user.getUsername(), independentDefinition.getTitle());
			RunDescription clonedDescription = copyTaskDescription(
					originalInstance, independentDefinition);
			copy.setDescription(clonedDescription);
			copy.setCampaign(independentDefinition);
			copy.setQuestion(independentDefinition.getQuestion());
			copy.setTitle(independentDefinition.getTitle());
			definitionUuid = independentDefinition.getUuid();
		} else {
			Campaign activeCampaign = originalInstance.getActiveCampaign();
			copy.setCampaign(activeCampaign);
			definitionUuid = activeCampaign.getUuid();
		}
		updateCampaignMapAndStepDescription(originalInstance, copy,
				definitionUuid);
		Run resultRun = runService.save(copy);
		StreamDescription streamOriginalDescription = streamService.getByRunUuid(originalInstance.getUuid());
		// The stream copy needs the saved run's uuid, so it runs after runService.save, and the
		// copied stream is opened on the new run.
		if(streamOriginalDescription != null){
			streamService.copyStream(originalInstance.getUuid(), resultRun.getUuid(), StreamDescription.StreamStatus.OPEN);
		}
		return resultRun;
	}

	/**
	 * Builds the run field by field rather than cloning it. Status is forced to DRAFT, executing
	 * type to HUMAN and start date to now. A new uuid is generated and also used as the root run
	 * uuid, making the copy the root of its own chain.
	 */
	private Run copyTask(Run originalInstance, User user) {
		Run copy = new Run();
		copy.setCreatedBy(user);
		copy.setCampaign(originalInstance.getCampaign());
		copy.setRunType(RunTypeEnum.SIMPLE);
		copy.setStatus(RunStatusEnum.DRAFT);
		copy.setTitle(originalInstance.getTitle());
		copy.setStartDate(new Date());
		copy.setTags(originalInstance.getTags());
		copy.setBlockSize(originalInstance.getBlockSize());
		copy.setFieldSchema(originalInstance.getFieldSchema());
		copy.setForceComplete(originalInstance.getForceComplete());
		copy.setForceCompletePercent(originalInstance.getForceCompletePercent());
		copy.setForceCompleteIdleTime(originalInstance.getForceCompleteIdleTime());
		copy.setQuestion(originalInstance.getQuestion());
		copy.setMixStrategy(originalInstance.getMixStrategy());
		copy.setDescription(copyRunDescription(originalInstance));
		copy.setExecutingType(ExecutingTypeEnum.HUMAN);
		copy.setUuid(UUIDUtils.generateUUID());
		copy.setRootRunUUID(copy.getUuid());
		copy.setSandboxInd(originalInstance.isSandboxInd());
		copy.setTaskDisplayPriority(originalInstance.getTaskDisplayPriority());
		copy.setRunType(originalInstance.getRunType());
		copy.setBonusStrategy(originalInstance.getBonusStrategy());
		copy.setRecursiveCount(originalInstance.getRecursiveCount());
		return copy;
	}

	/**
	 * The description is cloned so edits do not reach the original run, and the copy starts
	 * unpaused.
	 */
	private RunDescription copyRunDescription(Run originalInstance) {
		RunDescription copy = originalInstance.getDescription().clone();
		copy.setPaused(false);
		return copy;
	}

	private RunDescription copyTaskDescription(Run originalTask,
			Campaign independentDefinition) {
		RunDescription originalDescription = originalTask.getDescription();
		RunDescription clonedDescription = originalDescription.clone();
		clonedDescription.setPaused(false);
		copyTaskDataMapping(originalTask, independentDefinition,
				clonedDescription);
		return clonedDescription;
	}

	/**
	 * Replaces each occurrence of the original active campaign's uuid with the independent
	 * definition's uuid in mapping and gold mapping, skipping null ones; replaceAll uses that uuid
	 * as a regular expression.
	 */
	private void copyTaskDataMapping(Run originalTask,
			Campaign independentDefinition, RunDescription clonedDescription) {
		String originalUuid = originalTask.getActiveCampaign().getUuid();
		String independentUuid = independentDefinition.getUuid();
		if (clonedDescription.getMapping() != null) {
			String updatedMapping = clonedDescription.getMapping().replaceAll(
					originalUuid, independentUuid);
			clonedDescription.setMapping(updatedMapping);
		}
		if (clonedDescription.getGoldMapping() != null) {
			String updatedMapping = clonedDescription.getGoldMapping()
					.replaceAll(originalUuid, independentUuid);
			clonedDescription.setGoldMapping(updatedMapping);
		}
	}

	/**
	 * Clears the campaign map and keeps only the step description stored under definitionUuid in
	 * the original run's description. If the original has none for that uuid, the cloned map is
	 * left as it was.
	 */
	private void updateCampaignMapAndStepDescription(Run originalInstance,
			Run copy, String definitionUuid) {
		copy.setCampaignMap(null);
		StepDescription currentStep = originalInstance.getDescription()
				.getStepDescription(definitionUuid);
		if (currentStep != null) {
			Map<String, StepDescription> currentStepMap = new HashMap<String, StepDescription>();
			currentStepMap.put(definitionUuid, currentStep);
			copy.getDescription().setStepDescriptionMap(currentStepMap);
		}
	}

}
