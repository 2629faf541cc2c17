/*
 * Copies approved hit answers from completed runs into a training-set data store used for
 * automation. storeResultsForAutomation picks the runs (the run itself if human, or every
 * non-deleted human run sharing its root UUID if machine) and hands each eligible one to
 * storeResultsForRun. That method tries the info-extraction path, storeResultsForIEAnswer, and
 * falls back to the generic storeResults path only when it returns false. Both paths group row
 * arrays in a multimap keyed by column list, create or update the data store as new column lists
 * appear, record the store name on the campaign, and finish with storeData appending each group.
 */
package com.zallero.requester.service.automation.impl;

import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AnswerTypeEnum;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitQuestion;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.AwsHitQuestionStatus;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.ExternalDataStoreType;
import com.zallero.requester.service.audit.DataStoreAuditContext;
import com.zallero.requester.service.automation.IAutomationStoreResultService;
import com.zallero.requester.service.automation.util.AutomationStoreResultUtil;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.datastore.ICreateDataStoreService;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.datastore.ITrainingSetService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.requester.util.AutomationUtil;
import com.zallero.requester.util.extraction.TextAggregationProcessor;
import com.zallero.dorsadex.utils.RunUtils;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AutomationStoreResultService implements IAutomationStoreResultService {
    private static final Logger logger = LoggerFactory.getLogger(AutomationStoreResultService.class);

    @Autowired
    private ICampaignService campaignService;

    @Autowired
    private IExternalDataStoreService externalDataStoreService;

    @Autowired
    private ICreateDataStoreService createDataStoreService;

    @Autowired
    private IRunService runService;

    @Autowired
    private ITrainingSetService trainingSetService;

    @Autowired
    private IHitService hitService;

    /**
     * Runs in its own new transaction, so it commits or rolls back apart from any caller's
     * transaction. Returns false only when loading or selecting runs throws; failures inside one
     * run are logged by storeResultsForRun and still give true.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public boolean storeResultsForAutomation(Long runId) {
        try {
            Run automationRun = runService.getById(runId);
            List<Run> runsToStoreResults = new ArrayList<>();
            // A run that is neither human nor machine leaves the list empty, so nothing is stored
            // and true is returned.
            if (automationRun.isHumanTask()) {
                runsToStoreResults.add(automationRun);
            } else if (automationRun.isMachineTask()) {
                List<Run> humanRuns = runService
                        .getNonDeletedByRootUUIDAndType(automationRun.getRootRunUUID(), ExecutingTypeEnum.HUMAN);
                runsToStoreResults.addAll(humanRuns);
            }
            for (Run run : runsToStoreResults) {
                // A run qualifies if automation is enabled for it or its active campaign asks for
                // a new training set; the active campaign is dereferenced here.
                if (RunUtils.isAutomationEnabled(run) || run.getActiveCampaign().isCreateNewTrainingSet()) {
                    storeResultsForRun(run);
                }
            }
            return true;
        } catch (Exception e) {
            logger.error("Cannot store results for automation, run #" + runId, e);
            return false;
        }
    }

    /**
     * Catches and logs every exception for this run, so one failing run does not stop the loop
     * over the others in storeResultsForAutomation.
     */
    private void storeResultsForRun(Run run) {
        List<Answer> answers = run.getQuestion().getAnswers();
        try {
            // The IE path returns false when the question has no info-extraction answer or that
            // answer has no child answers; only then are generic rows built.
            if (!storeResultsForIEAnswer(run, answers)) {
                storeResults(run);
            }
            logger.info("Results for automation were stored for run : #{}", run.getId());
        } catch (Exception e) {
            logger.error(String.format("Failed to store results for automation. Run %s", run.getUuid()), e);
        }
    }

    /**
     * Generic path: one row per approved hit question across all done hits of the run. When none
     * are approved the multimap stays empty, dataStore stays null and storeData appends nothing.
     */
    private void storeResults(Run run) {
        String dataStoreName = AutomationUtil.getDataStoreName(run);
        logger.info("Saving train data for run {} and Data Store {}", run.getUuid(), dataStoreName);
        String username = getUserNameForAudit(run);
        DataStoreAuditContext auditContext = new DataStoreAuditContext(username, "Automation of run " + run.getUuid());

        ListMultimap<List<String>, Object[]> multimap = ArrayListMultimap.create();
        ExternalDataStore dataStore = null;
        Iterable<AwsHit> doneHits = hitService.getDoneHitsByRunIds(Collections.singleton(run.getId()), 0, Integer.MAX_VALUE);

        boolean includeOriginalData = run.getActiveCampaign().isIncludeOriginalData();

        // Records only whether any approved question was found, for the log message below.
        boolean dataStoreForTrainingSetCreated = false;
        for (AwsHit awsHit : doneHits) {
            Set<AwsHitQuestion> awsHitQuestions = awsHit.getAwsHitQuestions();
            for (AwsHitQuestion awsHitQuestion : awsHitQuestions) {
                if (awsHitQuestion.getStatus() == AwsHitQuestionStatus.APPROVED) {
                    dataStoreForTrainingSetCreated = true;
                    // dataStore is passed into and returned from each call, so the same store is
                    // reused until a row arrives whose column list is not yet in the multimap.
                    dataStore = processApprovedAwsHitQuestion(run, dataStoreName, auditContext,
                            multimap, dataStore, awsHitQuestion, includeOriginalData);
                }
            }
        }
        if (!dataStoreForTrainingSetCreated) {
            logger.info("Training set data store was not created because approved aws hits were not found");
        }

        storeData(username, multimap, dataStore);
    }

    /**
     * Builds one row and files it in valueIndex under its column list, returning the data store to
     * use. Columns start with train_status and value NEW, getCodeValueMap receives both lists
     * along with the run, and tagged_text_hash is appended last. The hash is the MD5 hex of the
     * map's values joined with no separator, so values a and bc hash the string abc.
     */
    private ExternalDataStore processApprovedAwsHitQuestion(Run run, String dataStoreName,
                                                            DataStoreAuditContext auditContext,
                                                            ListMultimap<List<String>, Object[]> valueIndex,
                                                            ExternalDataStore dataStore,
                                                            AwsHitQuestion awsHitQuestion,
                                                            boolean includeOriginalData) {
        List<String> values = new ArrayList<>();
        values.add("NEW");
        List<String> columns = new ArrayList<>();
        columns.add("train_status");
        Map<String, String> codeValueMap = AutomationStoreResultUtil.getCodeValueMap(run, awsHitQuestion,
                includeOriginalData, columns, values);
        columns.add("tagged_text_hash");
        String hash = DigestUtils.md5Hex(StringUtils.join(codeValueMap.values(), ""));
        values.add(hash);
        // The first row, or a row with a column list not seen yet, triggers
        // createOrUpdateDataStore with that list and records the name on the campaign; rows with
        // an already-seen list reuse the current store.
        if (dataStore == null || !valueIndex.containsKey(columns)) {
            dataStore = createDataStoreService.createOrUpdateDataStore(dataStoreName, columns,
                    ExternalDataStoreType.TRAINING_SET, auditContext);
            setupDataStoreName(run, dataStoreName);
        }

        String[] valueStrings = values.toArray(new String[values.size()]);
        valueIndex.put(columns, valueStrings);
        return dataStore;
    }

    /**
     * Returns true once it has handled the run, which needs an info-extraction answer with at
     * least one child. Fixed columns tagged_text, tagged_text_hash and train_status come first,
     * then the child codes kept by addColumnIfNotReserved, and each row's values follow that same
     * order.
     */
    private boolean storeResultsForIEAnswer(Run run, List<Answer> answers) {
        Answer ieAnswer = AnswerUtils.getAnswerByAnswerType(answers, AnswerTypeEnum.INFO_EXTRACTION);
        if (ieAnswer == null) {
            return false;
        }
        List<Answer> childAnswers = AnswerUtils.getChildren(answers, ieAnswer);
        if (!childAnswers.isEmpty()) {
            String runUUID = run.getUuid();
            List<String> columns = new ArrayList<>();
            columns.add("tagged_text");
            columns.add("tagged_text_hash");
            columns.add("train_status");
            List<String> subAnswerCodes = new ArrayList<>();
            for (Answer childAnswer : childAnswers) {
                AutomationStoreResultUtil.addColumnIfNotReserved(subAnswerCodes, childAnswer.getAnswerCode());
            }
            columns.addAll(subAnswerCodes);

            String dataStoreName = AutomationUtil.getDataStoreName(run);
            String username = getUserNameForAudit(run);
            DataStoreAuditContext auditContext = new DataStoreAuditContext(username, "Store results for automation " +
                    "(IE answer) from run " + run.getUuid());

            // The store is created or updated with the base columns before any row is read, so
            // this happens even if no hit question is approved.
            ExternalDataStore dataStore = createDataStoreService.createOrUpdateDataStore(dataStoreName, columns,
                    ExternalDataStoreType.TRAINING_SET, auditContext);
            setupDataStoreName(run, dataStoreName);
            logger.info("Saving train data for run {} and Data Store {}", runUUID, dataStoreName);

            Iterable<AwsHit> doneHits = hitService.getDoneHitsByRunIds(Collections.singleton(run.getId()), 0, Integer.MAX_VALUE);
            ListMultimap<List<String>, Object[]> multimap = ArrayListMultimap.create();
            for (AwsHit awsHit : doneHits) {
                Set<AwsHitQuestion> awsHitQuestions = awsHit.getAwsHitQuestions();
                for (AwsHitQuestion awsHitQuestion : awsHitQuestions) {
                    if (awsHitQuestion.getStatus() == AwsHitQuestionStatus.APPROVED) {
                        boolean includeOriginalData = run.getActiveCampaign().isIncludeOriginalData();
                        Map<String, String> codeValueMap = AutomationStoreResultUtil
                                .getCodeValueMap(awsHitQuestion, includeOriginalData);
                        // The tagged text comes from the entry named after the IE answer code plus
                        // _tagged; for code ie that is ie_tagged.
                        String ieAnswerColumn = ieAnswer.getAnswerCode() + "_tagged";
                        String taggedText = codeValueMap.get(ieAnswerColumn);
                        String cleanedTaggedText = TextAggregationProcessor.cleanDynamicAttributesFromTaggedText(taggedText);
                        // The hash is taken over the text after dynamic attributes are cleaned,
                        // while the tagged_text column keeps the raw value.
                        String hash = DigestUtils.md5Hex(cleanedTaggedText);
                        List<String> valueList = new ArrayList<>();
                        valueList.add(taggedText);
                        valueList.add(hash);
                        valueList.add("NEW");
                        // A child code missing from the map adds a null value, keeping the value
                        // count equal to the base column count.
                        for (String subAnswerCode : subAnswerCodes) {
                            String value = codeValueMap.get(subAnswerCode);
                            valueList.add(value);
                        }
                        // Copied so that original-data columns added for this row do not change
                        // the shared base list.
                        List<String> rowColumns = new ArrayList<>(columns);
                        // With original data included, every remaining map entry other than the IE
                        // column and the child codes becomes an extra column, so rows can differ
                        // in columns and land in separate multimap groups.
                        if (includeOriginalData) {
                            for (Map.Entry<String, String> codeValueEntry : codeValueMap.entrySet()) {
                                String key = codeValueEntry.getKey();
                                if (!key.equals(ieAnswerColumn) && !subAnswerCodes.contains(key)) {
                                    rowColumns.add(key);
                                    valueList.add(codeValueEntry.getValue());
                                }
                            }
                        }
                        // For a column list not seen yet, the store is updated with that list and
                        // its training-set structure refreshed before the row is added.
                        if (dataStore == null || !multimap.containsKey(rowColumns)) {
                            dataStore = createDataStoreService.createOrUpdateDataStore(dataStoreName, rowColumns,
                                    ExternalDataStoreType.TRAINING_SET, auditContext);
                            trainingSetService.updateTrainingSetStructure(dataStore);
                            setupDataStoreName(run, dataStoreName);
                        }
                        String[] values = valueList.toArray(new String[valueList.size()]);
                        // Only checked when JVM assertions are enabled.
                        assert values.length == rowColumns.size();
                        multimap.put(rowColumns, values);
                    }
                }
            }
            storeData(username, multimap, dataStore);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the campaign's automation data store name only when it is blank, so the first name
     * recorded is kept and later calls do not save the campaign again.
     */
    private void setupDataStoreName(Run run, String dataStoreName) {
        Campaign activeCampaign = run.getActiveCampaign();
        if (StringUtils.isBlank(activeCampaign.getAutomationDataStoreName())) {
        	logger.info("DataStore name {} is set for automation config for original campaign uuid {}",
        			      dataStoreName, activeCampaign.getUuid());
          activeCampaign.setAutomationDataStoreName(dataStoreName);
          campaignService.save(activeCampaign);
        }
    }

    /**
     * Makes one appendData call per distinct column list, passing that group's header array and
     * all its rows; every group goes to the single dataStore passed in.
     */
    private void storeData(String username, ListMultimap<List<String>, Object[]> valueIndex,
                                 ExternalDataStore dataStore) {
        for (List<String> columns : valueIndex.keySet()) {
            String[] headers = columns.toArray(new String[columns.size()]);
            List<Object[]> values = valueIndex.get(columns);
            DataStoreAuditContext auditContext = new DataStoreAuditContext(username);
            externalDataStoreService.appendData(dataStore, headers, values, auditContext);
        }
    }

    /**
     * Falls back to the fixed name Automation Service when the run has no creator.
     */
    private String getUserNameForAudit(Run run) {
        String userName = "Automation Service";
        if (run.getCreatedBy() != null) {
            userName = run.getCreatedBy().getUsername();
        }
        return userName;
    }

}
