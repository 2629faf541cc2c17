/*
 * Applies the automation settings carried by an imported project to its imported runs.
 * importAutomationUseCases first picks the use cases, either reusing those already bound to the
 * runs or importing the project's own. applyAutomationConfig then takes that list, creates
 * automation configs for human steps that lack one, rewrites each run's workflow graph so that
 * automation links on human tasks are spread or cleared, and finally uploads evaluation results
 * per experiment group. The conflict map from the project automation service is built once per
 * applyAutomationConfig call and shared by every step it handles.
 */
package com.zallero.requester.service.xml;

import com.zallero.crowdcontrol.workflow.designer.model.IGraphModel;
import com.zallero.crowdcontrol.workflow.designer.util.WorkflowDesignerUtil;
import com.zallero.requester.export.xml.util.ImportConfiguration;
import com.zallero.requester.export.xml.util.PackageImportMode;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.StepDescription;
import com.zallero.requester.model.automation.AutomationConfig;
import com.zallero.requester.model.automation.AutomationRecommendation;
import com.zallero.requester.model.enums.RunAutomationType;
import com.zallero.requester.model.project.AutomationConfigDto;
import com.zallero.requester.model.project.Project;
import com.zallero.requester.model.project.ProjectAutomationInfo;
import com.zallero.requester.model.usecase.CompositeWorkSetting;
import com.zallero.requester.service.automation.IAutomationBusinessProcessService;
import com.zallero.requester.service.automation.ITableauService;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.project.IProjectAutomationService;
import com.zallero.requester.service.project.dto.AutomlImportConflict;
import com.zallero.requester.service.task.IAutomationConfigService;
import com.zallero.requester.service.xml.impl.BaseImportService;
import com.zallero.dorsadex.utils.MxGraphUtil;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGraphModel;
import com.mxgraph.model.mxICell;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportAutomationService extends BaseImportService {

    private static final Logger logger = LoggerFactory.getLogger(ImportAutomationService.class);

    private IAutomationBusinessProcessService automationBusinessProcessService;
    private IAutomationConfigService automationConfigService;
    private ITableauService tableauService;
    private ImportAutomationUseCaseService importAutomationUseCaseService;
    private ImportLog importLog;
    private IExternalDataStoreService dataStoreService;
    private IProjectAutomationService projectAutomationService;

    @Autowired
    public ImportAutomationService(IAutomationBusinessProcessService automationBusinessProcessService,
                                   IAutomationConfigService automationConfigService,
                                   ITableauService tableauService,
                                   ImportAutomationUseCaseService importAutomationUseCaseService,
                                   ImportLog importLog,
                                   IExternalDataStoreService dataStoreService,
                                   IProjectAutomationService projectAutomationService) {
        this.automationBusinessProcessService = automationBusinessProcessService;
        this.automationConfigService = automationConfigService;
        this.tableauService = tableauService;
        this.importAutomationUseCaseService = importAutomationUseCaseService;
        this.importLog = importLog;
        this.dataStoreService = dataStoreService;
        this.projectAutomationService = projectAutomationService;
    }

    /**
     * In OVERWRITE mode, or when the import targets the same campaign, the use cases already
     * referenced by the runs' automation configs are reused. In any other case the project's
     * attached use cases are imported as new entities, which also remaps the use case UUIDs in the
     * project's automation info.
     */
    public List<CompositeWorkSetting> importAutomationUseCases(Project project, List<Run> importedRuns, ImportConfiguration importConfig, XmlImportInfo importInfo) {
        if (importConfig.getImportMode() == PackageImportMode.OVERWRITE || importInfo.isTheSameCampaign()) {
            return importAutomationUseCaseService.getExistingAutomationUseCases(importedRuns);
        } else {
            return importAutomationUseCaseService.importAutomationUseCases(project);
        }
    }

    public void applyAutomationConfig(Project project, List<Run> importedRuns, List<CompositeWorkSetting> automationUseCases) {
        // Keyed by a step campaign's original UUID. An entry means the packaged model version is
        // unavailable, so that step gets no automation config.
        Map<String, AutomlImportConflict> automationConflicts = projectAutomationService.getAutomationImportConflicts(project);

        for (Run run: importedRuns) {
            configureAutomationConfig(project, run, automationUseCases, automationConflicts);

            // Training runs spread automation links to all sibling cells whatever the parent
            // layout is, and afterwards have their automation type set to NONE.
            if (run.getDescription().getAutomationType() == RunAutomationType.TRAIN) {
                updateRunAccordingHumanTasks(run, true);
                run.getDescription().setAutomationType(RunAutomationType.NONE);
            } else {
                updateRunAccordingHumanTasks(run, false);
            }
        }
        // Runs once, after all runs are handled, not once per run.
        importEvaluationResults(project);
    }

    private void updateRunAccordingHumanTasks(Run run, boolean isTrain) {
        // The graph is edited in memory and only written back to the active campaign's XML at the
        // end; without that final write every change below would be lost.
        mxGraphModel mxGraphModel = MxGraphUtil.xmlToGraphModel(run.getActiveCampaign().getCompositeStructureXml());
        Set<mxCell> stepElements = getHumanTaskMxCells(mxGraphModel);
        run.getDescription().getStepDescriptionMap().entrySet().forEach(entry -> updateAccordingStepDescription(run, entry, stepElements, isTrain));
        run.getActiveCampaign().setCompositeStructureXml(MxGraphUtil.graphModelToXml(mxGraphModel, false));
    }

    private void updateAccordingStepDescription(Run run, Map.Entry<String, StepDescription> entry, Set<mxCell> stepElements, boolean isTrain) {
        // Only human task cells whose task UUID equals this step's key and that already carry an
        // automated campaign UUID are touched; all other cells keep what they have.
        List<mxCell> humanTaskSteps = stepElements.stream()
                .filter(mxCell -> Objects.equals(WorkflowDesignerUtil.getTaskUUID(mxCell), entry.getKey()))
                .filter(mxCell -> WorkflowDesignerUtil.getAutomatedCampaignUUID(mxCell) != null)
                .collect(Collectors.toList());

        for (mxCell humanMxCell : humanTaskSteps) {
            mxICell parentCell = humanMxCell.getParent();

            // Links are spread to every sibling when the parent is a cognitive business process,
            // has the old flow layout, or the run is training. Otherwise the link on the human
            // task itself is cleared.
            if (Objects.equals(parentCell.getStyle(), "business_process_cognitive") || isOldFlow(parentCell) || isTrain) {
                // The step-description key itself, which equals the human task's UUID, becomes the
                // automated campaign UUID written to the siblings.
                String automatedCampaignUUID = entry.getKey();

                IntStream.range(0, parentCell.getChildCount()).forEach(position -> {
                    mxCell childCell = (mxCell) parentCell.getChildAt(position);

                    // Business-process children are descended one level, so their own children are
                    // updated instead of the container; deeper nesting is not visited.
                    if (WorkflowDesignerUtil.isBusinessProcessCell(childCell)) {
                        IntStream.range(0, childCell.getChildCount()).forEach(subPosition -> {
                            mxCell subChildCell = (mxCell) childCell.getChildAt(subPosition);
                            processCell(run, automatedCampaignUUID, subChildCell);
                        });
                    } else {
                        processCell(run, automatedCampaignUUID, childCell);
                    }
                });
            } else {
                importLog.logInfo(logger, "Reset automatedCampaignUUID and automationUseCase for campaign map uuid '%s' ", WorkflowDesignerUtil.getCampaignMapUUID(humanMxCell));
                // Clearing only touches the graph cell; the run's campaign maps are left as they
                // are in this branch.
                WorkflowDesignerUtil.setAutomatedCampaignUUID(humanMxCell, null);
            }
        }
    }

    // A parent containing both an "Automation" and an "Extract" step is treated as the old flow layout
    private boolean isOldFlow(mxICell parentCell) {
        // Matching is a case-sensitive substring test on each child's name, so a child named "Data
        // Extract" counts, and the order of children does not matter.
        OptionalInt optionalAutomationStep = IntStream.range(0, parentCell.getChildCount())
                .filter(position -> WorkflowDesignerUtil.getName((mxCell) parentCell.getChildAt(position)).contains("Automation")).findFirst();
        OptionalInt optionalExtractStep = IntStream.range(0, parentCell.getChildCount())
                .filter(position -> WorkflowDesignerUtil.getName((mxCell) parentCell.getChildAt(position)).contains("Extract")).findFirst();
        return optionalAutomationStep.isPresent() && optionalExtractStep.isPresent();
    }

    private void processCell(Run run, String automatedCampaignUUID, mxCell childCell) {
        String cmUuid = WorkflowDesignerUtil.getCampaignMapUUID(childCell);

        // The campaign map of the active campaign with the same UUID gets the link too; when none
        // matches, only the cell below is updated.
        run.getActiveCampaign().getCampaignMaps().stream().filter(campaignMap -> campaignMap.getUuid().equals(cmUuid)).findAny()
            .ifPresent(campaignMap -> {
                importLog.logInfo(logger, "Campaign map uuid '%s' automatedCampaignUUID '%s'", campaignMap.getUuid(), automatedCampaignUUID);
                campaignMap.setAutomatedCampaignUuid(automatedCampaignUUID);
            });

        WorkflowDesignerUtil.setAutomatedCampaignUUID(childCell, automatedCampaignUUID);
    }

    private Set<mxCell> getHumanTaskMxCells(mxGraphModel mxGraphModel) {
        // Parses the graph into the workflow model, keeps only its human task elements and returns
        // them as a set of mxCell.
        IGraphModel graphModel = WorkflowDesignerUtil.parseCompositeStructureXml(mxGraphModel);
        return (Set) graphModel.getTaskElements().stream()
                .filter(WorkflowDesignerUtil::isHumanTaskCell)
                .collect(Collectors.toSet());
    }

    private void configureAutomationConfig(Project project, Run run, List<CompositeWorkSetting> automationUseCases, Map<String, AutomlImportConflict> automationConflicts) {
        // A composite run checks every campaign map of its campaign and handles only human steps.
        // A non-composite run has its active campaign handled directly, with no human check.
        if (run.isComposite()) {
            for (CampaignMap campaignMap: run.getCampaign().getCampaignMaps()) {
                Campaign stepCampaign = campaignMap.getCampaign();
                if (stepCampaign.isHuman()) {
                    processHumanStep(project, run, stepCampaign, automationUseCases, automationConflicts);
                }
            }
        } else {
            processHumanStep(project, run, run.getActiveCampaign(), automationUseCases, automationConflicts);
        }
    }

    private void processHumanStep(Project project, Run run, Campaign stepCampaign, List<CompositeWorkSetting> automationUseCases, Map<String, AutomlImportConflict> automationConflicts) {
        // Stays null when the project has no automation info or a conflict exists, and a null DTO
        // skips config creation below.
        AutomationConfigDto automationConfigDto = null;
        if (project.getAutomationInfo() != null) {
            AutomlImportConflict conflict = automationConflicts.get(stepCampaign.getOriginalUuid());
            if (conflict == null) {
                automationConfigDto = project.getAutomationInfo().findRecommendationByCampaignUuid(stepCampaign.getOriginalUuid());
                logger.debug("Imported automation config: {}", automationConfigDto);
            } else {
                // A conflicting step also loses its automation data store name.
                stepCampaign.setAutomationDataStoreName(null);
                importLog.logInfo(logger, "Machine learning model ‘%s’ with the selected version ‘%s’ is not available for manual task ‘%s’. AutoML configuration will not be set.",
                        conflict.getModelCode(), conflict.getModelVersion(), stepCampaign.getTitle());
            }
        }

        AutomationConfig automationConfig = stepCampaign.getAutomationConfig();
        if (automationConfig == null && automationConfigDto != null) {
            importLog.logInfo(logger, "Applying automation config for step '%s' (%s)", stepCampaign.getTitle(), automationConfigDto);
            // Looked up by the step's current UUID, while the recommendation above was found by
            // its original UUID; a config found here is kept unchanged.
            automationConfig = automationConfigService.findByOriginalCampaignUuid(stepCampaign.getUuid());
            // With an empty use case list nothing is created, so no missing use case exception can
            // arise for this step.
            if (automationConfig == null && !automationUseCases.isEmpty()) {
                createAutomationConfig(run, stepCampaign, automationUseCases, automationConfigDto);
            }
        } else if (automationConfig != null) {
            importLog.logInfo(logger, "Applying automation config for step '%s' (%s)", stepCampaign.getTitle(), automationConfig);
        }
    }

    /**
     * Expects a non-null DTO, which processHumanStep checks before calling.
     */
    void createAutomationConfig(Run run, Campaign stepCampaign, List<CompositeWorkSetting> automationUseCases, AutomationConfigDto automationConfigDto) {
        AutomationConfig automationConfig = new AutomationConfig();
        automationConfig.setOriginalCampaign(stepCampaign);

        String useCaseUUID = automationConfigDto.getUseCaseUuid();
        // Takes the first use case whose UUID equals the DTO's. In create mode,
        // importAutomationUseCases hands its source-to-imported UUID mapping to the project's
        // automation info before this runs.
        Optional<CompositeWorkSetting> optionalUseCase = automationUseCases.stream()
                .filter(compositeWorkSetting -> Objects.equals(compositeWorkSetting.getUuid(), useCaseUUID))
                .findFirst();

        if (optionalUseCase.isPresent()) {
            automationConfig.setUseCase(optionalUseCase.get());

            automationConfig.setModelCode(automationConfigDto.getModelCode());
            automationConfig.setModelVersion(automationConfigDto.getModelVersion());
            // Set to null when no data store with the packaged name exists.
            stepCampaign.setAutomationDataStoreName(getImportTrainingSetName(automationConfigDto.getAutomationDataStore()));

            // Only a config with an experiment group gets a recommendation, is attached to the
            // step campaign and has its business process prepared; in both cases the config is
            // saved.
            if (automationConfigDto.getExperimentGroup() != null) {
                AutomationRecommendation recommendation = new AutomationRecommendation();
                recommendation.setExperimentGroup(automationConfigDto.getExperimentGroup());
                recommendation.setExperimentId(automationConfigDto.getExperimentId());
                recommendation.setModelAutoSwitch(automationConfigDto.isModelAutoSwitch());
                automationConfig.setAutomationRecommendation(recommendation);

                // The config must be attached before prepareAlreadyLearnedAutomationBP receives
                // this step.
                stepCampaign.setAutomationConfig(automationConfig);
                automationBusinessProcessService.prepareAlreadyLearnedAutomationBP(stepCampaign, run);
            }
            automationConfigService.saveOrUpdate(automationConfig);
        } else {
            // Aborts the import with an unchecked exception that carries no log file UUID.
            throw new FailedImportException("UseCase not found for automation config");
        }
    }

    /**
     * Example: the package name "ts1" is kept if the data store service finds a store with that
     * name, and null is returned otherwise.
     */
    private String getImportTrainingSetName(String packageTrainingSetName) {
        return dataStoreService.getByName(packageTrainingSetName) != null ? packageTrainingSetName : null;
    }

    private void importEvaluationResults(Project project) {
        ProjectAutomationInfo automationInfo = project.getAutomationInfo();
        if (automationInfo != null) {
            // A set makes each experiment group upload once: configs with groups A, A and B give
            // two uploads, one for A and one for B.
            Set<String> egids = new HashSet<>();
            for (AutomationConfigDto automationConfigDto: automationInfo.getAutomationConfigs()) {
                egids.add(automationConfigDto.getExperimentGroup());
            }
            for (String experimentGroupId: egids) {
                importLog.logInfo(logger, "Uploading eval results for egid '%s'", experimentGroupId);
                tableauService.uploadEvalResults(experimentGroupId);
            }
        }
    }
}
