package com.zallero.requester.service.automation.impl;

import com.zallero.account.model.User;
import com.zallero.crowdcontrol.service.task.ITaskService;
import com.zallero.crowdcontrol.service.task.composite.ICompositeTaskExecutionService;
import com.zallero.crowdcontrol.service.task.composite.impl.CompositeTaskExecutionService;
import com.zallero.objective.IDataSourceNonJobService;
import com.zallero.objective.impl.DataSourceNonJobService;
import com.zallero.objective.model.DataSourceRunContext;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.FileData;
import com.zallero.requester.model.ParsingCVSFileSource;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.model.enums.BusinessProcessStatusEnum;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.FileSeparatorEnum;
import com.zallero.requester.model.enums.RunAutomationType;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.service.account.IUserService;
import com.zallero.requester.service.automation.IAutomationBusinessProcessLauncher;
import com.zallero.requester.service.automation.model.LaunchContext;
import com.zallero.requester.service.file.IFileBaseService;
import com.zallero.requester.service.file.dto.ExtendedFileData;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.run.ISufficientFundsValidator;
import com.zallero.requester.service.run.impl.CreateRunDescriptionByCampaignService;
import com.zallero.requester.util.CampaignUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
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
 * Implementation of {@link IAutomationBusinessProcessLauncher}: an automation business process is
 * prepared as a draft instance of the automation campaign holding the dataset as its main data,
 * and launched the way a submitted business process form is.
 */
@Service
public class AutomationBusinessProcessLauncher implements IAutomationBusinessProcessLauncher {
    private static final Logger logger = LoggerFactory.getLogger(AutomationBusinessProcessLauncher.class);

    @Autowired
    private IDataSourceNonJobService dataSourceService;
    @Autowired
    private CreateRunDescriptionByCampaignService runDescriptionCreator;
    @Autowired
    private IRunService runService;
    @Autowired
    private IUserService userService;
    @Autowired
    private IFileBaseService fileBaseService;
    @Autowired
    private ITaskService taskService;
    @Autowired
    private ISufficientFundsValidator fundsValidator;
    @Autowired
    private ICompositeTaskExecutionService compositeTaskExecutionService;

    /**
     * Creates the instance of the automation campaign in the environment of the given run, owned by
     * the named user or else by the run's creator, and stores the dataset as its main data. A
     * process to learn gets a TRAIN instance left in draft for launch. When learnMode is set the
     * model has already learned (callers pass it as "automation already prepared"): the instance
     * is created completed, in suggestion mode, and is not launched. The dataset's temporary file
     * is removed once stored.
     */
    @Override
    @Transactional
    public LaunchContext prepareDataForLaunch(final String authentication, final Run run, Campaign campaign, FileData dataset, boolean learnMode) {
        // A blank or unknown name falls back to the run's creator; the user may still be null, and
        // the username handed on then falls back to the authentication value.
        User user = getUser(authentication, run);
        // Datasets without a separator are read as comma-separated; this one separator is stored
        // on the description, used to parse the file and handed to launch.
        FileSeparatorEnum separator = dataset.getSeparator() != null ? dataset.getSeparator() : FileSeparatorEnum.COMMA;

        RunDescription description = runDescriptionCreator.createRunDescription(campaign.getId());
        // An already learned model needs no training, so it gets no automation type; any other
        // instance trains.
        description.setAutomationType(learnMode ? RunAutomationType.NONE : RunAutomationType.TRAIN);
        description.setFileSeparator(separator);

        DataSourceRunContext dataSourceRunContext = DataSourceRunContext.newBuilder()
                .campaignId(campaign.getId())
                .runDescription(description)
                .isQualificationRun(false)
                .sandboxInd(run.isSandboxInd())
                .user(user)
                .isAutomationAlreadyPrepared(learnMode)
                .build();
        // The typed run is turned into the process instance itself, as a draft business process
        // is; an already learned one keeps the completed status the data source service gave it.
        Run instance = dataSourceService.createTypedRun(dataSourceRunContext);
        instance.setTitle(campaign.getTitle());
        instance.setExecutingType(ExecutingTypeEnum.COMPOSITE);
        instance.setCampaignMap(null);
        // Only an instance that still has to learn is put in draft; launch() skips anything that
        // is not a draft, so a learned instance is never started.
        if (!learnMode) {
            instance.setStatus(RunStatusEnum.DRAFT);
            instance.setBusinessProcessStatus(BusinessProcessStatusEnum.DRAFT);
        }
        // Saved first, because the main data file is created against this saved instance.
        instance = runService.save(instance);

        // The dataset's temporary file is gone after this call; a retry must supply the data
        // again.
        Long mainFileId = saveMainData(instance, dataset, separator);
        logger.info("Prepared automation process {} of campaign {} for run {} (learned: {})", instance.getUuid(),
                campaign.getUuid(), run.getUuid(), learnMode);

        return LaunchContext.newBuilder()
                .run(instance)
                .mainFileId(mainFileId)
                .username(user != null ? user.getUsername() : authentication)
                .separator(separator.getSeparator())
                .automationCampaign(campaign)
                .build();
    }

    /**
     * Starts the prepared draft instance in its own transaction: its main data is counted, a
     * production process whose first step is human must be covered by the crowd balance, and the
     * process is then submitted like a business process form, by the context's user. Returns the
     * started process run; empty when the context has no data or the instance is no longer a
     * draft.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Optional<Run> launch(LaunchContext launchContext) {
        // Without a prepared instance or valid context there is nothing to start, and the launch
        // ends without error.
        if (!launchContext.isValid() || launchContext.getRun() == null) {
            logger.warn("Automation process launch skipped: no main data prepared");
            return Optional.empty();
        }
        // Read again in this new transaction, so it is found only once the preparing transaction
        // has committed. An instance that has left draft is skipped, so launching the same context
        // again does not start it twice.
        Run instance = runService.getById(launchContext.getRun().getId());
        if (instance == null || !instance.isDraft()) {
            logger.info("Automation process {} is not a draft, launch skipped", launchContext.getRun().getUuid());
            return Optional.empty();
        }
        // A missing main file ends the launch quietly instead of failing it.
        ExtendedFileData file = taskService.loadData(launchContext.getMainFileId());
        if (file == null) {
            logger.warn("Main data #{} of automation process {} not found, launch skipped", launchContext.getMainFileId(),
                    instance.getUuid());
            return Optional.empty();
        }

        Campaign campaign = instance.getCampaign();
        // The first executed step decides both how the data is counted and whether funds are
        // checked.
        Campaign firstCampaign = campaign.findExecutedFirstCampaign();
        // The counts come back keyed "hitCount", "mainRows" and "additionalRows"; the casts below
        // fail on values that are not Integers.
        Map<String, Object> counts = countData(instance, campaign, firstCampaign.isHuman(), file, launchContext.getSeparator());
        Integer hitCount = (Integer) counts.get("hitCount");
        // Sandbox runs and machine first steps draw nothing from the crowd balance, so only a
        // production run with a human first step is checked. The exception rolls back only this
        // REQUIRES_NEW transaction, not the caller's.
        if (!instance.isSandboxInd() && firstCampaign.isHuman() && !fundsValidator.hasFundsForRun(campaign.getId(), hitCount)) {
            throw new IllegalStateException("Insufficient funds for run " + instance.getId());
        }

        CompositeTaskExecutionService.ExecutionContext executionContext = new CompositeTaskExecutionService.ExecutionContext();
        executionContext.setCampaign(campaign);
        executionContext.setMainRun(instance);
        executionContext.setFile(file);
        executionContext.setFileIds(new ArrayList<Long>());
        executionContext.setSandbox(instance.isSandboxInd());
        executionContext.setUsername(launchContext.getUsername());
        executionContext.setHitCount(hitCount);
        executionContext.setMainRows((Integer) counts.get("mainRows"));
        executionContext.setAdditionalRows((Integer) counts.get("additionalRows"));
        // Checked failures are wrapped in an unchecked exception, which Spring rolls back on by
        // default.
        try {
            compositeTaskExecutionService.processFormSubmission(executionContext);
        } catch (Exception e) {
            throw new IllegalStateException("Error during launching automation process " + instance.getUuid(), e);
        }

        // Filled in by the submission; when it stays null the result is empty although the
        // submission ran.
        Run started = executionContext.getFirstStepRun();
        logger.info("Launched automation process {} of campaign {}", started != null ? started.getUuid() : null,
                campaign.getUuid());
        return Optional.ofNullable(started);
    }

    /**
     * The named user if one exists, else the run's creator; a blank name is never looked up.
     */
    private User getUser(String username, Run run) {
        User user = StringUtils.isBlank(username) ? null : userService.getByUsername(username);
        return user != null ? user : run.getCreatedBy();
    }

    /**
     * Stores the dataset as the instance's main data and returns the new file id. The file is read
     * in UTF-8 unless the dataset names its encoding. A read failure aborts the preparation and
     * rolls back its transaction.
     */
    private Long saveMainData(Run instance, FileData dataset, FileSeparatorEnum separator) {
        String encoding = dataset.getEncoding() != null ? dataset.getEncoding() : StandardCharsets.UTF_8.name();
        Long fileId;
        try (InputStream inputStream = new FileInputStream(dataset.getPath())) {
            ParsingCVSFileSource source = new ParsingCVSFileSource(inputStream, dataset.getOriginalName(), encoding,
                    separator.getSeparator(), false);
            fileId = fileBaseService.createFileEntity(source, instance);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot store automation data " + dataset.getPath(), e);
        }
        // Removed only after storing, while the source is no longer needed; a failed removal only
        // logs, since the data is stored already.
        try {
            dataset.clear();
        } catch (IOException e) {
            logger.warn("Cannot remove temporary automation data {}", dataset.getPath(), e);
        }
        return fileId;
    }

    /**
     * Counts tasks and rows of the main data the way a business process start does, without gold
     * data.
     */
    private Map<String, Object> countData(Run instance, Campaign campaign, boolean firstStepIsHuman, ExtendedFileData file,
                                          String separator) {
        DataSourceNonJobService.CampaignDataSourceParameters params = new DataSourceNonJobService.CampaignDataSourceParameters(
                CampaignUtils.getBlockSize(campaign), instance.isSandboxInd(), true, 0, null);
        // The separator saved at preparation wins over the one recorded on the file.
        String fileSeparator = separator != null ? separator : file.getSeparator().getSeparator();
        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file.getPath()))) {
            ParsingCVSFileSource source = new ParsingCVSFileSource(inputStream, file.getOriginalName(), file.getEncoding(),
                    fileSeparator, false);
            // An empty list of additional sources, so no gold data is counted.
            return dataSourceService.validate(source, Collections.<ParsingCVSFileSource>emptyList(), params, null,
                    firstStepIsHuman);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read main data of automation process " + instance.getUuid(), e);
        }
    }
}
