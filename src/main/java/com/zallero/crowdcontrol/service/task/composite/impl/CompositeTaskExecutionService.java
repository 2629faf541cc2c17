/*
 * Turns a submitted composite run form into a running first-step run. processFormSubmission reads
 * an ExecutionContext filled by the caller and builds a run description and a question mix
 * strategy from it. It creates a typed run through the data source service and gives that run gold
 * data, a stream, the main run's settings and the main data file. It then marks the draft main run
 * DELETED, initialises and auto-starts the new run, and submits its data. The context is also
 * written back: the main file id goes to the front of fileIds and firstStepRun is set.
 */
package com.zallero.crowdcontrol.service.task.composite.impl;

import com.zallero.account.model.User;
import com.zallero.crowdcontrol.service.task.composite.ICompositeTaskExecutionService;
import com.zallero.crowdcontrol.service.task.composite.ICompositeTaskRunService;
import com.zallero.objective.IDataSourceNonJobService;
import com.zallero.objective.impl.RunDataSubmissionService;
import com.zallero.objective.model.DataSourceRunContext;
import com.zallero.requester.model.BonusStrategy;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.ParsingCVSFileSource;
import com.zallero.requester.model.QuestionMixStrategy;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.model.StepDescription;
import com.zallero.requester.model.StreamDescription;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.json.RunEstimatesModel;
import com.zallero.requester.service.account.IUserService;
import com.zallero.requester.service.file.IFileBaseService;
import com.zallero.requester.service.file.IFileService;
import com.zallero.requester.service.file.dto.ExtendedFileData;
import com.zallero.requester.service.file.dto.FileRunPair;
import com.zallero.requester.service.mes.IMultipleEndpointStreamingService;
import com.zallero.requester.service.mes.IWorkforceService;
import com.zallero.requester.service.rule.IBonusService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.run.IStreamService;
import com.zallero.requester.util.CampaignUtils;
import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.google.gson.reflect.TypeToken;
import com.dorsadex.service.instance.tracking.IDataItemTrackingService;

import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CompositeTaskExecutionService implements ICompositeTaskExecutionService {

    @Autowired
    private IBonusService bonusService;
    @Autowired
    private IDataSourceNonJobService dataSourceService;
    @Autowired
    private IFileService fileService;
    @Autowired
    private IStreamService streamService;
    @Autowired
    private IFileBaseService fileBaseService;
    @Autowired
    private IUserService userService;
    @Autowired
    private IRunService runService;
    @Autowired
    private IWorkforceService workforceService;
    @Autowired
    private IMultipleEndpointStreamingService multipleEndpointStreamingService;
    /**
     * Used only for initRun, which is called with auto-start true.
     */
    @Autowired
    private ICompositeTaskRunService compositeTaskService;
    @Autowired
    private IDataItemTrackingService dataItemTrackingService;
    @Autowired
    private RunDataSubmissionService runDataSubmissionService;

    /**
     * Replaces the draft main run with a newly created typed run. The main run is marked DELETED
     * and linked to the new one, and the new run is then initialised and auto-started: its data is
     * submitted as hits. Everything happens in one transaction.
     */
    @Override
    @Transactional
    public void processFormSubmission(ExecutionContext executionContext) throws Exception {
        // The description is derived from the main run's description, the context's gold file
        // string and a workforce for the first step; see createRunDescription.
        RunDescription runDescription = createRunDescription(executionContext.mainRun, executionContext.goldFileString);
        Campaign campaign = executionContext.campaign;
        QuestionMixStrategy mixStrategy = createQuestionMixStrategy(campaign, executionContext.mainRows,
            executionContext.additionalRows);
        // The first non-deleted campaign map is taken as the next step, so at least one must
        // exist, because get(0) throws on an empty list.
        CampaignMap nextStep = campaign.getNonDeletedCampaignMaps().get(0);
        Campaign stepCampaign = nextStep.getCampaign();
        StepDescription stepDescription = runDescription.getStepDescription(stepCampaign.getUuid());
        // A bonus strategy is built only when that step has a description with a non-blank bonus
        // rule; otherwise null is passed to the builder.
        BonusStrategy bonusStrategy = null;
        if (stepDescription != null && StringUtils.isNotBlank(stepDescription.getBonusRule())) {
            bonusStrategy = bonusService.createBonusStrategy(stepDescription.getBonusRule(),
                stepDescription.getBonusTemplate());
        }
        User user = userService.getByUsername(executionContext.username);
        Run mainRun = executionContext.mainRun;
        // Qualification is always off here, while the sandbox flag, tags, due date and user come
        // from the context and the main run.
        DataSourceRunContext dataSourceRunContext = DataSourceRunContext.newBuilder()
            .campaignId(campaign.getId())
            .runDescription(runDescription)
            .mixStrategy(mixStrategy)
            .isQualificationRun(false)
            .sandboxInd(executionContext.sandbox)
            .tags(mainRun.getTags())
            .bonusStrategy(bonusStrategy)
            .user(user)
            .dueDate(mainRun.getDueDate())
            .build();
        Run newRun = dataSourceService.createTypedRun(dataSourceRunContext);
        // Gold data is optional; when it is absent, nothing is saved as gold data for the new run.
        if (executionContext.goldData != null) {
            fileService.saveGoldData(executionContext.goldData, newRun);
        }
        // The new run gets a stream with an immediate time interval, using the arguments exactly
        // as given.
        streamService.createStream(newRun.getUuid(), 1L, StreamDescription.TimeInterval.Immediately, 0L);
        // The settings are copied onto the new run before its save, so that the single save below
        // persists them together with the maximum processing count.
        newRun.setFieldSchema(mainRun.getFieldSchema());
        newRun.setForceComplete(mainRun.getForceComplete());
        newRun.setForceCompletePercent(mainRun.getForceCompletePercent());
        newRun.setForceCompleteIdleTime(mainRun.getForceCompleteIdleTime());
        newRun.getDescription().setMaximumProcessingCount(runDescription.getMaximumProcessingCount());
        // The SLA requirement carries over only when data tracking is active for the main run's
        // campaign structure.
        if (isDataTrackingActivated(mainRun)) {
            newRun.setSlaRequirement(mainRun.getSlaRequirement());
        }
        // The saved instance replaces newRun because the file entity and later steps use it.
        newRun = runService.save(newRun);
        ExtendedFileData file = executionContext.file;
        // The main file is read from its path on disk and wrapped as a CSV source using the file's
        // original name, encoding and separator.
        FileInputStream fileInput = new FileInputStream(file.getPath());
        ParsingCVSFileSource mainFileData = new ParsingCVSFileSource(fileInput, file.getOriginalName(),
            file.getEncoding(), file.getSeparator().getSeparator(), false);
        Long mainFileId = fileBaseService.createFileEntity(mainFileData, newRun);
        // The main file id goes to index 0, ahead of any ids already in the list, so fileIds must
        // be non-null and allow insertion.
        executionContext.fileIds.add(0, mainFileId);
        // The main run is kept but marked DELETED, and it points to the new run through its UUID.
        mainRun.setStatus(RunStatusEnum.DELETED);
        mainRun.setChildrenRunUUID(newRun.getUuid());
        runService.save(mainRun);
        // Task notifications are created only for runs that are not machine runs.
        addTaskNotification(newRun);
        // The initialised run replaces newRun and is both stored in the context and used for the
        // data submission.
        newRun = compositeTaskService.initRun(newRun.getUuid(), true);
        executionContext.setFirstStepRun(newRun);
        // Submission receives the run together with every file id, with the main file first.
        runDataSubmissionService.submitRunData(new FileRunPair(newRun, executionContext.fileIds));
    }

    @Override
    public boolean isDataTrackingActivated(Run run) {
        // processFormSubmission uses this result to decide whether the SLA requirement carries
        // over.
        return dataItemTrackingService.isTrackingActivated(run.getCampaign().getCampaignStructure());
    }

    /**
     * Works on a clone of the main run's description with its snapshot type cleared. For a human
     * first executed campaign, the workforce is the composite step workforce for that campaign, or
     * the campaign question's workforce when that lookup returns null; for other campaigns the
     * clone's workforce stays as it is.
     */
    private RunDescription createRunDescription(Run run, String goldFileString) {
        RunDescription runDescription = run.getDescription().clone();
        runDescription.setSnapshotType(null);
        Campaign executedCampaign = run.getCampaign().findExecutedFirstCampaign();
        if (executedCampaign.isHuman()) {
            Workforce workforce = workforceService.getCompositeStepWorkforce(runDescription, executedCampaign.getUuid());
            if (workforce == null) {
                workforce = executedCampaign.getQuestion().getWorkforce();
            }
            runDescription.setWorkforce(workforce);
        }
        // The context's gold file string replaces the cloned gold files value outright.
        runDescription.setGoldFiles(goldFileString);
        Map<String, RunEstimatesModel> runEstimates = GsonUtils.GSON.fromJson(runDescription.getJsonRunEstimates(),
            new TypeToken<Map<String, RunEstimatesModel>>() {
            }.getType());
        if (runEstimates != null) {
            // The estimate stored under the executed first campaign's UUID is moved to the empty
            // key; for example, {A: m, B: n} with A executed first becomes {"": m, B: n}.
            // CompositeCopyRunService makes the opposite move when it copies a run, and the JSON
            // is rewritten only when such an entry existed.
            RunEstimatesModel estimatesModel = runEstimates.remove(executedCampaign.getUuid());
            if (estimatesModel != null) {
                runEstimates.put("", estimatesModel);
                runDescription.setJsonRunEstimates(GsonUtils.GSON.toJson(runEstimates));
            }
        }
        return runDescription;
    }

    /**
     * Block size comes from CampaignUtils for the whole campaign, while the gold percentage is the
     * gold bucket block size of the first non-deleted step campaign. Gold ratio is always on, and
     * the main and additional row counts pass through as given, including null.
     */
    private QuestionMixStrategy createQuestionMixStrategy(Campaign campaign, Integer mainRows, Integer additionalRows) {
        QuestionMixStrategy mixStrategy = new QuestionMixStrategy();
        mixStrategy.setBlockSize(CampaignUtils.getBlockSize(campaign));
        mixStrategy.setAdditionalRows(additionalRows);
        mixStrategy.setMainRows(mainRows);
        mixStrategy.setGoldRatio(true);
        CampaignMap firstCampaignMap = campaign.getNonDeletedCampaignMaps().iterator().next();
        int percentage = firstCampaignMap.getCampaign().getGoldBucketBlockSize();
        mixStrategy.setGoldPercentage(percentage);
        return mixStrategy;
    }

    private void addTaskNotification(Run run) {
        if (!run.isMachine()) {
            multipleEndpointStreamingService.createTaskNotifications(run);
        }
    }

    /**
     * Mutable holder that processFormSubmission reads for the campaign, main run, data and gold
     * files, gold file string, row counts, sandbox flag and username, and writes back through
     * fileIds and firstStepRun.
     */
    public static class ExecutionContext {

        private Campaign campaign;
        private Run mainRun;
        private ExtendedFileData file;
        private ExtendedFileData goldData;
        /**
         * Stored as given as the gold files value of the new run's description, whereas goldData
         * is the file saved through saveGoldData.
         */
        private String goldFileString;
        private boolean sandbox;
        private String username;
        private Integer mainRows;
        private Integer additionalRows;
        /**
         * Ids of the data files for submission; processFormSubmission inserts the main file id at
         * index 0.
         */
        private List<Long> fileIds;
        /**
         * Set by processFormSubmission to the new run as returned by initRun.
         */
        private Run firstStepRun;
        private Integer hitCount;

        public Integer getHitCount() {
            return hitCount;
        }

        public void setHitCount(Integer hitCount) {
            this.hitCount = hitCount;
        }

        public Campaign getCampaign() {
            return campaign;
        }

        public void setCampaign(Campaign campaign) {
            this.campaign = campaign;
        }

        public Run getMainRun() {
            return mainRun;
        }

        public void setMainRun(Run mainRun) {
            this.mainRun = mainRun;
        }

        public ExtendedFileData getFile() {
            return file;
        }

        public void setFile(ExtendedFileData file) {
            this.file = file;
        }

        public ExtendedFileData getGoldData() {
            return goldData;
        }

        public void setGoldData(ExtendedFileData goldData) {
            this.goldData = goldData;
        }

        public String getGoldFileString() {
            return goldFileString;
        }

        public void setGoldFileString(String goldFileString) {
            this.goldFileString = goldFileString;
        }

        public boolean isSandbox() {
            return sandbox;
        }

        public void setSandbox(boolean sandbox) {
            this.sandbox = sandbox;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public Integer getMainRows() {
            return mainRows;
        }

        public void setMainRows(Integer mainRows) {
            this.mainRows = mainRows;
        }

        public Integer getAdditionalRows() {
            return additionalRows;
        }

        public void setAdditionalRows(Integer additionalRows) {
            this.additionalRows = additionalRows;
        }

        public List<Long> getFileIds() {
            return fileIds;
        }

        public void setFileIds(List<Long> fileIds) {
            this.fileIds = fileIds;
        }

        public Run getFirstStepRun() {
            return firstStepRun;
        }

        public void setFirstStepRun(Run firstStepRun) {
            this.firstStepRun = firstStepRun;
        }

    }

}
