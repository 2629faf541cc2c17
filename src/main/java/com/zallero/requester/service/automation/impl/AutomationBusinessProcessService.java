/*
 * Prepares and starts automation training launches for human task runs, either for one task or for
 * every distinct task of a completed business process. A prepare call turns a run into zero or
 * more launch contexts. For each eligible run, the training validator checks it, a job record is
 * reserved, a data file and an automation campaign are built, and the launcher prepares the
 * launch. The contexts then go to the start call, which launches each one separately. The
 * definition's automation config is updated in place with a recommendation that points at the
 * created automation campaign.
 */
package com.zallero.requester.service.automation.impl;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.EventObjectEntity;
import com.zallero.requester.model.FileData;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.automation.AutomationConfig;
import com.zallero.requester.model.automation.AutomationProbability;
import com.zallero.requester.model.automation.AutomationRecommendation;
import com.zallero.requester.model.enums.EventTrackingLevelType;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.StepPositionEnum;
import com.zallero.requester.service.automation.IAutomationBusinessProcessLauncher;
import com.zallero.requester.service.automation.IAutomationBusinessProcessService;
import com.zallero.requester.service.automation.IAutomationDataBuilder;
import com.zallero.requester.service.automation.IAutomationJobService;
import com.zallero.requester.service.automation.IAutomationMetaModelService;
import com.zallero.requester.service.automation.IAutomationTrainValidationService;
import com.zallero.requester.service.automation.IBusinessProcessCampaignCreator;
import com.zallero.requester.service.automation.model.LaunchContext;
import com.zallero.requester.service.automation.model.ValidationTrainContext;
import com.zallero.requester.service.event.impl.EventTrackingService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.dorsadex.utils.RunUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of {@link IAutomationBusinessProcessService}
 */
@Service
public class AutomationBusinessProcessService implements IAutomationBusinessProcessService {
  private static final Logger logger = LoggerFactory.getLogger(AutomationBusinessProcessService.class);
  /**
   * Value written to the recommendation's model auto-switch flag whenever a recommendation is
   * linked to a newly created automation campaign.
   */
  private static final boolean DEFAULT_MODEL_AUTO_SWITCH_FOR_AUTO_CREATED = true;

  @Autowired
  private IAutomationDataBuilder automationDataBuilder;
  @Autowired
  private IBusinessProcessCampaignCreator automationCampaignCreator;
  @Autowired
  private IAutomationBusinessProcessLauncher automationBusinessProcessLauncher;
  @Autowired
  private IRunService runService;
  @Autowired
  private IAutomationTrainValidationService automationTrainValidationService;
  @Autowired
  private IAutomationMetaModelService automationMetaModelService;
  @Autowired
  private EventTrackingService eventTrackingService;
  @Autowired
  private IAutomationJobService automationJobService;

  /**
   * Chooses between the whole-process path and the single-task path, in a new transaction that
   * suspends any caller transaction; the returned list is empty when nothing is eligible.
   */
  @Override
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public List<LaunchContext> prepareAutomationBusinessProcessLearning(Long runId, boolean forceComplete,  boolean prepareForSingleTask, boolean skipRecordValidation){
	  Run run = runService.getById(runId);
	  List<LaunchContext> launchContexts = new ArrayList<>();
	  
	  // Composite runs take the whole-process path unless a single-task preparation was asked for
	  // without forceComplete; e.g. a composite run with prepareForSingleTask=true and
	  // forceComplete=false falls to the task path below, as does every non-composite run.
	  if ((run.isComposite() && !prepareForSingleTask) ||
		 (run.isComposite() && prepareForSingleTask && forceComplete)) {//is BP and ready to prepare for full BP
		  launchContexts.addAll(prepareAutomationBusinessProcessLearningForBusinessProcess(run, forceComplete));
	  } else { //is human run
		  // skipRecordValidation only reaches this task path; the whole-process path always passes
		  // false, so records are always validated there.
		  Optional<LaunchContext> launchContext = prepareAutomationBusinessProcessLearningForTask(run, skipRecordValidation);
		  launchContext.ifPresent(launchContexts::add);
	  }
	  return launchContexts;
  }
  
  /**
   * Builds a launch context for a definition whose automation was already prepared and, if one is
   * produced, links the config to the new automation campaign and fills a missing version and
   * probability; returns whether a context was produced.
   */
  @Transactional
  @Override
  public boolean prepareAlreadyLearnedAutomationBP(Campaign originalDefinition, Run manualTask) {
      Optional<LaunchContext> launchContextMaybe = createLaunchContexts(originalDefinition, manualTask, true);

      launchContextMaybe.ifPresent(launchContext ->
          updateAutomationConfig(originalDefinition, launchContext.getAutomationCampaign())
      );

      return launchContextMaybe.isPresent();
  }

  /**
   * Order matters: updateRecommendation runs first so the config always has a recommendation
   * before createProbabilityIfDoesNotExist reads it.
   */
  private void updateAutomationConfig(Campaign originalDefinition, Campaign automationDefinition) {
      AutomationConfig automationConfig = originalDefinition.getAutomationConfig();

      updateRecommendation(automationConfig, automationDefinition);
      updateModelVersionIfEmpty(automationConfig);
      createProbabilityIfDoesNotExist(automationConfig);
  }

  /**
   * Launches each prepared context in a new transaction and returns only the runs the launcher
   * actually started; a context whose launch yields no run adds nothing.
   */
  @Override
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public List<Run> startAutomationBusinessProcessLearning(List<LaunchContext> launchContexts) {
      List<Run> res = new ArrayList<>();
      for (LaunchContext launchContext : launchContexts) {
          // A failing launch is logged with its run UUID and skipped, so the remaining contexts
          // are still launched.
          try {
              Optional<Run> startedRun = automationBusinessProcessLauncher.launch(launchContext);
              startedRun.ifPresent(res::add);
          } catch (Exception e) {
              logger.error("Error during starting AutomationBusinessProcessLearning for run {}", launchContext.getRun().getUuid());
              logger.error("Detailed exception", e);
          }
      }
      return res;
  }
  
  /**
   * Prepares every distinct human task of the process the given run belongs to, but only once the
   * process counts as completed or forceComplete is set; otherwise it returns an empty list.
   */
  private List<LaunchContext> prepareAutomationBusinessProcessLearningForBusinessProcess(Run run, boolean forceComplete){
	  List<LaunchContext> launchContexts = Lists.newArrayList();
	  
	    logger.info("Prepare automation for run in BP with UUID: {}", run.getUuid());

        boolean businessProcessCompleted = isBusinessProcessCompleted(run);
        if (!businessProcessCompleted && !forceComplete) {
            logger.info("Skipped preparation for BP ({})", run.getUuid());
        } else {
            // Human runs are looked up by root run UUID, so all steps of the same process instance
            // are gathered, whichever step triggered the call.
            List<Run> humanRuns = runService.getNonDeletedByRootUUIDAndType(run.getRootRunUUID(), ExecutingTypeEnum.HUMAN);
            // Only one run per active campaign is prepared, so a campaign used by several steps
            // gets a single training launch.
            for (Run step : getRunsDistinctByCampaign(humanRuns)) {
                    Optional<LaunchContext> launchContext = prepareAutomationBusinessProcessLearningForTask(step, false);
                    launchContext.ifPresent(launchContexts::add);
                }

        }

	  return launchContexts;  
  }
    
  /**
   * Returns a context only when automation is enabled for the run and training validation reports
   * no errors; each validation error is logged and recorded as a warning event tied to the run,
   * and the result is then empty.
   */
  private Optional<LaunchContext> prepareAutomationBusinessProcessLearningForTask(Run originalRun, boolean skipRecordValidation) {
        if (RunUtils.isAutomationEnabled(originalRun)) {
            logger.debug("Preparing automation BP for task {}", originalRun.getUuid());
            ValidationTrainContext validationTrainContext = automationTrainValidationService.validateStartTraining(originalRun.getId(), skipRecordValidation);
            if (validationTrainContext.getErrors().isEmpty()) {
                logger.info("Automation available model version = {} for run {}", validationTrainContext.getAutomationModelVersion(), originalRun.getUuid());                
                return getLaunchContexts(originalRun, validationTrainContext);               
            } else {
                validationTrainContext.getErrors().forEach(error -> {
                    logger.warn(error);
                    List<EventObjectEntity> objects = Collections.singletonList(new EventObjectEntity(originalRun.getId(), Run.class.getSimpleName()));
                    eventTrackingService.registerEvent("Automation training validation", error, objects, EventTrackingLevelType.WARNING);
                });
            }
        } else {
            logger.debug("Automation is not enabled for human task with uuid: {}", originalRun.getUuid());
        }
        return Optional.empty();
    }

	/**
	 * Reserves a job record for the definition's model code and version before building the
	 * context; a job service result of -1 means no job was created, for example while training is
	 * running, and nothing is launched.
	 */
	private Optional<LaunchContext> getLaunchContexts(Run originalRun, ValidationTrainContext validationTrainContext) {
		Long rowId = null;
		try {
			Campaign definition = originalRun.getActiveCampaign();
			String modelCode = definition.getAutomationConfig().getModelCode();
			String modelVersion = validationTrainContext.getAutomationModelVersion();
			rowId = automationJobService.verifyAutomationJobRecordStatusAndCreateJobRecordIfNotExist(
					definition.getUuid(), modelCode, modelVersion);
			if (rowId != -1L) {
				logger.info("Job row id: {} for campaign uuid {}, model code {}", rowId, definition.getUuid(),
						modelCode);
				Optional<LaunchContext> launchContext = createLaunchContexts(definition, originalRun, false);

				// With no context, the reserved job record is removed again, so no record is left
				// for a launch that never happens.
				if (!launchContext.isPresent()) {
					automationJobService.removeWFMLJobDataRecord(rowId);
					return launchContext;
				}
				
				// For a new training, the recommendation is linked to the new automation campaign,
				// but the model version and probability are not filled as they are in
				// prepareAlreadyLearnedAutomationBP.
				updateRecommendation(definition.getAutomationConfig(), launchContext.get().getAutomationCampaign());
				return launchContext;
			} else {
				logger.info(
						"Job is not created for campaign uuid {}, model code {} because training is running or cannot be created",
						originalRun.getCampaign().getUuid(), modelCode);
			}			
		} catch (Exception e) {
			// On any failure, the job record reserved above is removed before the exception is
			// rethrown to the caller.
			automationJobService.removeWFMLJobDataRecord(rowId);
			logger.error(e.getMessage(), e);
			throw e;
		}
		return Optional.empty();
	}

    /**
     * Keys runs by active campaign id; a later run overwrites an earlier one with the same id.
     * E.g. runs A and B on campaign 5 and C on campaign 7 yield B and C, in hash map order.
     */
    private Collection<Run> getRunsDistinctByCampaign(Collection<Run> runs) {
        Map<Long, Run> campaignRunMap = new HashMap<>();
        for(Run run : runs){
            campaignRunMap.put(run.getActiveCampaign().getId(), run);
        }
        return campaignRunMap.values();
    }

    /**
     * Builds the automation data file, creates the automation campaign for the config's use case
     * and asks the launcher to prepare the launch; returns empty if the data file has no path or
     * no campaign is created.
     */
    @Override
    public Optional<LaunchContext> createLaunchContexts(Campaign definition, Run manualTask, boolean automationAlreadyPrepared) {
        FileData data = automationDataBuilder.getData(definition);
        // A blank path is what AutomationDataBuilder leaves when it cannot write its temporary
        // file.
        if (StringUtils.isBlank(data.getPath())) {
            logger.info("Definition: {} - FileData is blank. Creation of automation BP launch context was skipped.", definition.getUuid());
            return Optional.empty();
        }

        AutomationConfig automationConfig = definition.getAutomationConfig();
        logger.debug("Automation config for definition {} is {}", definition.getUuid(), automationConfig);
        Campaign automationCampaign = automationCampaignCreator.createAutomationCampaign(definition, automationConfig.getUseCase());
        if (automationCampaign == null) {
          return Optional.empty();
        }

        return Optional.of(automationBusinessProcessLauncher.prepareDataForLaunch(definition.getUuid(), manualTask, automationCampaign, data, automationAlreadyPrepared));
    }

    /**
     * Complete means the run is a machine run at the END step of a process and every other
     * non-deleted run with the same root is completed; the conditions short-circuit, so the
     * database lookup happens only for end-step machine runs.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isBusinessProcessCompleted(Run run) {
        return run.isMachine() && isEndStepOfBusinessProcess(run) && isPreviousStepsCompleted(run);
    }

    /**
     * Fills a missing version with the latest available one; if that lookup fails, the version is
     * set to null.
     */
    private void updateModelVersionIfEmpty(AutomationConfig automationConfig) {
        String modelVersion = automationConfig.getModelVersion();
        if (StringUtils.isEmpty(modelVersion)) {
            modelVersion = getLatestModelVersion(automationConfig.getModelCode());
            automationConfig.setModelVersion(modelVersion);
        }
    }

    /**
     * Adds a default probability only when a recommendation has an experiment group but no
     * probability yet; an existing probability is never overwritten.
     */
    private void createProbabilityIfDoesNotExist(AutomationConfig automationConfig) {
        AutomationRecommendation recommendation = automationConfig.getAutomationRecommendation();

        if (recommendation.getAutomationProbability() == null
                && recommendation.getExperimentGroup() != null) {
            // default precision and recall for a recommendation without probability
            AutomationProbability probability = new AutomationProbability();
            probability.setCreationDate(new Date());
            probability.setPrecision(0.8);
            probability.setRecall(0.8);
            recommendation.setAutomationProbability(probability);
        }
    }

    /**
     * Creates the recommendation if it is missing, then always repoints it to the given automation
     * campaign and resets the auto-switch flag, overwriting any previous values.
     */
    private void updateRecommendation(AutomationConfig automationConfig, Campaign automationCampaign) {
        AutomationRecommendation recommendation = automationConfig.getAutomationRecommendation();

        if (recommendation == null) {
            recommendation = new AutomationRecommendation();
            automationConfig.setAutomationRecommendation(recommendation);
        }

        recommendation.setAutomationCampaign(automationCampaign);
        recommendation.setModelAutoSwitch(DEFAULT_MODEL_AUTO_SWITCH_FOR_AUTO_CREATED);
    }

    /**
     * Errors are logged and turned into null, so a failed lookup does not abort preparation.
     */
    private String getLatestModelVersion(String modelCode) {
        try {
            return automationMetaModelService.getAvailableAutomationModelVersion(Integer.MAX_VALUE, Integer.MAX_VALUE, modelCode);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Only runs that belong to a process (root UUID set) and whose campaign map is marked as the
     * END step qualify.
     */
    private boolean isEndStepOfBusinessProcess(Run run) {
        return run.getRootRunUUID() != null && run.getCampaignMap() != null
                && run.getCampaignMap().getStepPosition() == StepPositionEnum.END;
    }

    private boolean isPreviousStepsCompleted(Run run) {
        List<Run> runs = runService.getNonDeletedByRootUUID(run.getRootRunUUID());
        // The run under test is removed so its own state does not affect the result; if no other
        // steps remain, the steps count as completed.
        runs.remove(run);
        for (Run step : runs) {
            if (!RunUtils.isCompleted(step)) {
                return false;
            }
        }
        return true;
    }
}
