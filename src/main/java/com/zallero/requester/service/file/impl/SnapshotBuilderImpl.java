/*
 * Builds a downloadable snapshot of a run's answers as CSV, XLS or XLSX and stores it on the run.
 * The public entry points reload the run, read its JSON snapshot parameters and collect the run
 * plus its parent runs. They then read each run's hit questions in batches and filter them. Each
 * batch is turned into row DTOs keyed by column name and passed to an exporter through a shared
 * SnapshotBuilderContext parameter map. The resulting bytes are saved in a new or reused Snapshot
 * entity, and an info event is recorded. The nested DataFilter types decide which questions become
 * rows and cap how many are taken.
 */
package com.zallero.requester.service.file.impl;

import com.zallero.account.model.Preference;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.model.DataStore;
import com.zallero.requester.dto.SubmissionResultDTO;
import com.zallero.requester.export.SubmissionXLSExporter;
import com.zallero.requester.export.csv.SubmissionCsvExporter;
import com.zallero.requester.export.excel.SubmissionXLSXExporter;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitQuestion;
import com.zallero.requester.model.AwsHitQuestionAnswerItem;
import com.zallero.requester.model.AwsHitQuestionItem;
import com.zallero.requester.model.EventObjectEntity;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.model.RunInfo;
import com.zallero.requester.model.Snapshot;
import com.zallero.requester.model.enums.AwsHitQuestionStatus;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.enums.SnapshotType;
import com.zallero.requester.service.account.IAccountService;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.requester.service.account.ITimezoneService;
import com.zallero.requester.service.event.IEventTrackingService;
import com.zallero.requester.service.file.ISnapshotBuilder;
import com.zallero.requester.service.file.ISnapshotService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IAwsHitQuestionService;
import com.zallero.requester.service.task.IHitDataItemService;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.utils.CsvUtils;
import com.zallero.utils.UUIDUtils;
import com.zallero.dorsadex.performance.PerformanceMetric;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.google.common.collect.Lists;
import com.dorsadex.service.properties.ServiceProperties;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service; the exporters and services it calls are injected, and every per-snapshot value
 * travels in the context map or in method arguments rather than in fields.
 */
@Service("snapshotBuilder")
public class SnapshotBuilderImpl implements ISnapshotBuilder {
    /**
     * SimpleDateFormat pattern for the time part of the snapshot name, rendered in the system time
     * zone from ITimezoneService.
     */
    public static final String SNAPSHOT_NAME_FORMAT = "MMM d, yyyy - h:mm aaa z";
    public static final String REJECTED = "Rejected";
    /**
     * Character limit above which a form value is replaced by a fixed message in XLS and XLSX
     * output.
     */
    public static final int EXCEL_CELL_SIZE_LIMIT = 30000;
    /**
     * Byte ceiling for the CSV content gathered across batches; a batch part is appended only
     * while the combined length stays below this value.
     */
    private static final int MAX_ALLOWED_CONTENT_BATCH_SIZE = 536870905;
    private static final Logger logger = LoggerFactory.getLogger(SnapshotBuilderImpl.class);

    @Autowired
    private IEventTrackingService eventTrackingService;
    @Autowired
    private IRunService runService;
    @Autowired
    private IAccountService accountService;
    @Autowired
    private ITimezoneService timezoneService;
    @Autowired
    private SubmissionXLSXExporter exporter;
    @Autowired
    private ISnapshotService snapshotService;
    @Autowired
    private SubmissionXLSExporter xlsExporter;
    @Autowired
    private IHitDataItemService hitDataItemService;
    @Autowired
    private IAwsHitQuestionService hitQuestionService;
    @Autowired
    private transient IPreferenceService preferenceService;
    @Autowired
    private ServiceProperties serviceProperties;

    @Override
    @PerformanceMetric("SnapshotBuilderImpl.generateSnapshot")
    public Snapshot generateSnapshot(Run run, SnapshotType snapshotType, boolean automaticFlag, String username) {
        // Only id and uuid of the passed run are used; all other data comes from the eager reload
        // on the next line.
        logger.debug("Snapshot generation for run #{} by '{}' (auto: {})", run.getUuid(), username, automaticFlag);
        run = loadRun(run.getId());
        CsvUtils.logHeapUsage("1");

        RunDescription description = run.getDescription();
        String snapshotParams = description.getSnapshotParams();

        SnapshotParams params;
        // A blank or absent parameter string falls back to default SnapshotParams, so all later
        // column checks work on an object that is never null.
        if (StringUtils.isNotBlank(snapshotParams)) {
            params = GsonUtils.GSON.fromJson(snapshotParams, SnapshotParams.class);
        } else {
            params = new SnapshotParams();
        }

        // The current run comes first, followed by its linked parent runs; each contributes its
        // own questions to the same snapshot.
        List<Run> runsAsc = getLinkedRuns(run);

        SnapshotBuilderContext context = new SnapshotBuilderContext();
        // These context entries are read by the exporters; originalColumns fixes the initial
        // column order, from the export list or the run's data item columns.
        context.getParameters().put("separator", run.getDescription().getFileSeparator());
        context.getParameters().put("originalColumns", getOriginalFileColumns(run, params));
        context.getParameters().put("dataOnly", params.isDataOnly());
        context.getParameters().put("snapshotType", snapshotType);

        String snapshotStage = getSnapshotStage(run);
        // The record count in the name comes from the run's completed-submission counter, not from
        // the number of rows exported.
        int recordsCompleted = run.getCompetedSubmissions();
        String snapshotName = generateSnapshotName(snapshotType.name(), snapshotStage, recordsCompleted);

        context.getParameters().put("snapshotName", snapshotName);

        // Only non-gold questions are exported here, and the filter's default max count of -1
        // places no limit on rows.
        byte[] content = getSnapshotDataBasedOnQuestions(run, runsAsc, new SkipGoldDataFilter(), params, context);
        CsvUtils.logHeapUsage("3");

        Snapshot snapshot = createSnapshot(run, snapshotName, snapshotType, automaticFlag, content);

        fireEvents(run);
        CsvUtils.logHeapUsage("4");
        return snapshot;
    }

    /**
     * Returns "Final" or "Interim" for the snapshot name. A run titled "Final Results" counts as
     * complete only when every non-deleted run sharing its root UUID reports COMPLETED, and the
     * loop stops at the first one that does not. Any other run counts as complete when its own
     * status is COMPLETED or DELETED.
     */
    private String getSnapshotStage(Run run) {
        boolean completed;
        if ("Final Results".equals(run.getTitle()))
        {
            completed = true;
            List<Run> steps = runService.getNonDeletedByRootUUID(run.getRootRunUUID());
            for (Run nonDeletedStep : steps) {
                if (runService.getRunStatus(nonDeletedStep.getId()) != RunStatusEnum.COMPLETED) {
                    completed = false;
                    break;
                }
            }
        }
        else {
            completed = (run.getStatus() == RunStatusEnum.COMPLETED || run.getStatus() == RunStatusEnum.DELETED);
        }

        if (completed) {
            return "Final";
        } else {
            return "Interim";
        }
    }

    @Override
    public Snapshot generateSnapshot(Run run, String username) {
        // Delegates with automaticFlag false, so the saved snapshot is always a new entity, never
        // one reused from an earlier automatic snapshot.
        return generateSnapshot(run, false, username);
    }

    @Override
    public Snapshot generateSnapshot(Run run, boolean automaticFlag, String username) {
        logger.debug("Generating snapshot for run {}", run.getUuid());
        try {
            // Draft and composite runs yield null without any lookup, so callers must handle a
            // null snapshot.
            if (run.isDraft()) {
                logger.warn("Skipping snapshot generation for the draft run {}", run.getUuid());
                return null;
            }

            if (run.isCompositeTask()) {
                logger.warn("Skipping snapshot generation for the composite run {}", run.getUuid());
                return null;
            }

            run = runService.getByIdEager(run.getId(), "description");
            SnapshotType snapshotType = run.getDescription().getSnapshotType();
            // A run without its own snapshot type uses the account preference, and CSV when no
            // preference is set.
            if (snapshotType == null)
                snapshotType = getSnapshotTypeFromAccount();
            return generateSnapshot(run, snapshotType, automaticFlag, username);
        } catch (Exception e) {
            logger.error("Error during snapshot generation. ", e);
        }
        return null;
    }

    private SnapshotType getSnapshotTypeFromAccount() {
        Preference pref = accountService.getPreference(PreferenceKeys.SNAPSHOT_TYPE);
        if (pref != null && StringUtils.isNotEmpty(pref.getStringValue())) {
            // valueOf requires the stored string to match an enum constant exactly and throws
            // IllegalArgumentException otherwise.
            return SnapshotType.valueOf(pref.getStringValue());
        }
        return SnapshotType.CSV;
    }

    private Snapshot createSnapshot(Run run, String snapshotName, SnapshotType snapshotType,
            boolean automaticFlag, byte[] content) {

        Snapshot snapshot = null;

        // Every automatically generated snapshot is removed from the run's collection, and only
        // the last one the iterator reached is added back and overwritten. An automatic run
        // therefore keeps at most one automatic snapshot in that collection.
        if (automaticFlag) {
            Iterator<Snapshot> iterator = run.getSnapshots().iterator();
            while (iterator.hasNext()) {
                Snapshot existingSnapshot = iterator.next();
                if (Boolean.TRUE.equals(existingSnapshot.getAutomaticallyGenerated())) {
                    snapshot = existingSnapshot;
                    iterator.remove();
                }
            }

            if (snapshot != null) {
                run.getSnapshots().add(snapshot);
            }
        }

        // Manual snapshots and a first automatic one get a fresh UUID and an empty DataStore for
        // the content bytes.
        if (snapshot == null) {
            snapshot = new Snapshot();
            snapshot.setUuid(UUIDUtils.generateUUID());
            snapshot.setDataStore(new DataStore());
        }

        snapshot.setRun(run);
        snapshot.setName(snapshotName);
        logger.info("Content length = {} bytes", content.length);
        snapshot.getDataStore().setValue(content);
        snapshot.getDataStore().setDescription("SNAPSHOT");
        // The stored type is the content type mapped from the enum, not the enum name.
        snapshot.setType(snapshotType.getContentType());
        snapshot.setAutomaticallyGenerated(automaticFlag);
        snapshot.setCreationDate(new Date());
        // The returned instance is the one the snapshot service saved, which may differ from the
        // object built here.
        snapshot = snapshotService.save(snapshot);

        logger.info("{} was generated for run {}", snapshot.getName(), run);
        return snapshot;
    }

    private void fireEvents(Run run) {
        EventObjectEntity eventObject = new EventObjectEntity(run.getId(), Run.class.getSimpleName());
        eventTrackingService.registerInfoEvent("Snapshot Generation",
                "Snapshot has been generated for run " + run.getTitle(), Collections.singletonList(eventObject));
    }

    protected Run loadRun(Long id) {
        return runService.getByIdEager(id, "campaign", "description", "snapshots");
    }

    /**
     * Appends a space to every data value ending with "]", so no cell value handed to the XLSX
     * exporter ends with a closing bracket; the DTO maps are changed in place.
     */
    private void fixDataForXlsx(List<SubmissionResultDTO> resultList) {
        for (SubmissionResultDTO result : resultList) {
            for (Map.Entry<String, String> entry : result.getData().entrySet()) {
                if (entry.getValue() != null && entry.getValue().endsWith("]")) {
                    entry.setValue(entry.getValue() + " ");
                }
            }
        }
    }

    /**
     * Pads rows so each one carries every expected column, which keeps columns aligned across rows
     * and batches. With export columns defined, each listed column missing from a row is added as
     * an empty string. Then each snapshot header column recorded in the run info is added empty
     * when the row lacks both its plain name and its "[1]" multi-answer form and the column passes
     * the export rules.
     */
    private void addMissingColumns(SnapshotParams params, List<SubmissionResultDTO> snapshotDataBasedOnQuestions, Run currentRun) {
        if (params.isExportColumnsDefined()) {
            for (SubmissionResultDTO dto : snapshotDataBasedOnQuestions) {
                for (String col : params.getExportColumnsValues()) {
                    if (!dto.getData().containsKey(col)) {
                        dto.putData(col, "");
                    }
                }
            }

        }
        RunInfo runInfo = currentRun.getRunInfo();
        if (runInfo != null) {
            Set<String> headerColumns = runInfo.getSnapshotHeaderColumns();
            for (SubmissionResultDTO dto : snapshotDataBasedOnQuestions) {
                for (String col : headerColumns) {
                    if (!isContainsColumn(params, dto, col) && isNeedToAddColumn(col, params)) {
                        dto.putData(col, "");
                    }
                }
            }
        }
    }

    private boolean isContainsColumn(SnapshotParams params, SubmissionResultDTO dto, String col) {
        // The "[1]" key exists when a multi-answer item had at least two answers, because answer
        // suffixes start at [0] in mergeDataForHumanRun.
        boolean containsMultiAnswerColumnName = dto.getData().containsKey(getColumnName(col + "[1]", params));
        return dto.getData().containsKey(getColumnName(col, params)) || containsMultiAnswerColumnName;

    }

    /**
     * An explicit export column list wins as given. Otherwise the run's data item columns are
     * renamed by the case rules and kept only when isNeedToAddColumn allows them.
     */
    protected List<String> getOriginalFileColumns(Run run, SnapshotParams params) {
        if (params.isExportColumnsDefined()) {
            return params.getExportColumnsValues();
        }

        List<String> result = new ArrayList<>();
        ExecutingTypeEnum executingType = run.getExecutingType();
        List<String> columns = hitDataItemService.getColumnsByRunId(run.getId());
        for (String column : columns) {
            addColumn(result, column, executingType, params);
        }
        return result;
    }

    protected void addColumn(List<String> result, String name, ExecutingTypeEnum type, SnapshotParams params) {
        String columnName = getColumnName(name, params);
        if (isNeedToAddColumn(columnName, params)) {
            result.add(columnName);
        }
    }

    /**
     * Joins the current time with the record count, stage and type name, for example "<formatted
     * time>, 42, Final.CSV".
     */
    private String generateSnapshotName(String snapshotType, String snapshotStage, int snapshotRecords) {
        TimeZone timeZone = timezoneService.getSystemTimeZone();
        SimpleDateFormat nameFormatter = new SimpleDateFormat(SNAPSHOT_NAME_FORMAT);
        nameFormatter.setTimeZone(timeZone);
        String snapshotName = nameFormatter.format(Calendar.getInstance().getTime());
        return String.format("%s, %d, %s.%s", snapshotName, snapshotRecords, snapshotStage, snapshotType);
    }



    /**
     * Processes each run's question ids in batches sized by a service property; for example, 1,200
     * ids with a batch size of 500 give batches of 500, 500 and 200. Each batch is loaded,
     * filtered, turned into row DTOs, padded and handed to the exporter through the context. For
     * CSV the returned bytes of each batch are appended. For XLS and XLSX the exporter only
     * accumulates rows until a final call with an empty list yields the complete workbook, which
     * replaces the gathered content.
     */
    protected byte[] getSnapshotDataBasedOnQuestions(Run currentRun, List<Run> sortedRuns, DataFilter filter,
            SnapshotParams params, SnapshotBuilderContext context) {
        byte[] content = new byte[0];
        SnapshotType snapshotType = (SnapshotType) context.getParameters().get("snapshotType");

        // Item ids shared by all runs in the chain; only consulted when some run loops back, so
        // that an item appears once.
        Set<Long> processedItemIds = new HashSet<>();
        boolean loopbackRuns = isLoopbackRunChain(sortedRuns);
        int start, totalRecords;
        for (Run run : sortedRuns) {
            // Both counters restart for each run: start counts loaded questions for the heap log,
            // and totalRecords counts accepted rows, so the filter's cap applies per run.
            start = 0;
            totalRecords = 0;
            List<Long> runQuestionIds = hitQuestionService.getByRunId(run.getId());
            List<List<Long>> questionBatches = Lists.partition(runQuestionIds,
                    serviceProperties.getSnapshotGenerationHitQuestionBatchSize());

            for (List<Long> questionBatch: questionBatches) {
                List<AwsHitQuestion> questions = hitQuestionService.loadHitQuestionData(questionBatch);
                start += questions.size();
                questions = filterQuestions(questions, filter, totalRecords);
                if (loopbackRuns) {
                    // Runs are visited with the current run first, so an item's row comes from the
                    // first run in the list that contains it.
                    questions = filterProcessedItems(questions, processedItemIds);
                }
                totalRecords += questions.size();

                List<SubmissionResultDTO> batchResultDTOs = mergeData(currentRun, questions, params, snapshotType);
                // Padding uses the current run's run info even when the batch came from a parent
                // run.
                addMissingColumns(params, batchResultDTOs, currentRun);

                context.getParameters().put("submissionResults", batchResultDTOs);
                generateReportFile(snapshotType, context, false);

                byte[] contentPart = (byte[]) context.getParameters().get("generatedContent");
                if (contentPart != null
                        && contentPart.length + content.length < MAX_ALLOWED_CONTENT_BATCH_SIZE) {
                    content = ArrayUtils.addAll(content, contentPart);
                }
                // Relies on the context holding an integer batchIndex before the first batch; the
                // exporters can read it to tell the first batch from later ones.
                int index = (int) context.getParameters().get("batchIndex");
                context.getParameters().put("batchIndex", index + 1);
                CsvUtils.logHeapUsage("2.[" + start + " processed]");
            }
        }

        // The closing call makes XLS and XLSX exporters emit their bytes; CSV needs no closing
        // call because each batch already returned its part.
        if (snapshotType != SnapshotType.CSV) {
            context.getParameters().put("submissionResults", Lists.newArrayList());
            generateReportFile(snapshotType, context, true);
            content = (byte[]) context.getParameters().get("generatedContent");
        }

        return content;
    }

    /**
     * A chain counts as looping back when any run in it has a recursive count above 1.
     */
    private boolean isLoopbackRunChain(List<Run> sortedRuns) {
        boolean loopbackRuns = false;
        for (Run chainRun : sortedRuns) {
            if (chainRun.getRecursiveCount() > 1) {
                loopbackRuns = true;
            }
        }
        return loopbackRuns;
    }

    private List<AwsHitQuestion> filterProcessedItems(List<AwsHitQuestion> questions, Set<Long> processedItemIds) {
        List<AwsHitQuestion> res = new ArrayList<>();
        for (AwsHitQuestion question : questions) {
            Long itemId = question.getItemId();
            // Set.add returns false for an id already seen, so a duplicate item in this or an
            // earlier batch or run is dropped.
            boolean notProcessed = processedItemIds.add(itemId);
            if (notProcessed) {
                res.add(question);
            }
        }

        return res;
    }



    /**
     * Keeps questions the filter matches, stopping once accepted rows for the current run reach
     * the filter's maximum. With a maximum of 10 and 8 rows already taken, at most 2 more are
     * accepted here. The default of -1 never equals a count, so nothing is cut off.
     */
    private List<AwsHitQuestion> filterQuestions(List<AwsHitQuestion> questions, final DataFilter filter,
            int totalRecords) {
        List<AwsHitQuestion> result = new ArrayList<>();

        for (AwsHitQuestion question : questions) {
            // Compares the count from earlier batches plus the matches added within this batch.
            if (filter.getMaxRecordsCount() == totalRecords + result.size())
                break; // We just need top N records
            if (filter.matches(question)) {
                result.add(question);
            }
        }

        if (result.size() != questions.size())
            logger.debug("Filtered {} hit questions", questions.size() - result.size());
        return result;
    }

    private List<SubmissionResultDTO> mergeData(Run run, List<AwsHitQuestion> questions, SnapshotParams params,
            SnapshotType snapshotType) {
        // Machine runs can expand one question into several rows; human runs always give one row
        // per question.
        if (run.isMachineTask()) {
            return mergeDataForMachineRun(questions, params, snapshotType);
        } else {
            // Decides whether a multi-answer item stops at its first unapproved answer in
            // mergeDataForHumanRun.
            boolean onlyApproved = run.getDescription().getSnapshotIncludeApprovedAnswer();
            return mergeDataForHumanRun(questions, onlyApproved, params, snapshotType);
        }
    }

    /**
     * Builds one row per question. The Rejected flag is stored directly, without column renaming
     * or export filtering, then each distinct item code adds up to maxTotalAnswers answers plus
     * their confidence values.
     */
    private List<SubmissionResultDTO> mergeDataForHumanRun(List<AwsHitQuestion> questions,
            boolean onlyApproved, SnapshotParams params, SnapshotType snapshotType) {

        boolean confidenceCalculationEnable = preferenceService.isConfidenceCalculationEnable();
        List<SubmissionResultDTO> result = new ArrayList<>();
        for (AwsHitQuestion question : questions) {
            SubmissionResultDTO resultDTO = createSubmissionDtoWithoutAnswerData(question);
            result.add(resultDTO);

            String rejected = String.valueOf(question.isRejected());
            resultDTO.getData().put(REJECTED, rejected);

            Long questionId = question.getItemId();

            Iterable<AwsHitQuestionItem> questionItems = AnswerUtils.filterQuestionItemsWithSameCode(question.getQuestionItems());

            for (AwsHitQuestionItem item : questionItems) {
                item.sortAnswers();

                int answerItemSize = item.getAnswerItems().size();
                // Only items allowing more than one answer get an index suffix, and only when they
                // hold more than one answer; with maxTotalAnswers 3 and two answers the keys are
                // key[0] and key[1].
                boolean isMultiQuestion = item.getMaxTotalAnswers() > 1;

                for (int i = 0; i < item.getMaxTotalAnswers() && i < answerItemSize; i++) {
                    AwsHitQuestionAnswerItem answer = item.getAnswerItem(i);

                    String extractedAnswerKey = AnswerUtils.extractAnswerKey(questionId, item);

                    // After sorting, the first unapproved answer of a multi-answer item ends that
                    // item's loop when only approved answers are wanted, and the answers after it
                    // are not exported.
                    if (isMultiQuestion && !answer.getStatus() && onlyApproved) {
                        break;
                    }

                    String answerKey = extractedAnswerKey;
                    if (answerItemSize > 1 && isMultiQuestion) {
                        answerKey = answerKey + "[" + i + "]";
                    }

                    // The Excel length check uses the key without the index suffix, only for the
                    // log message.
                    String formInputValue = getValidFormInputValue(answer, extractedAnswerKey, snapshotType);
                    putData(resultDTO, answerKey, formInputValue, true, params);
                    AnswerUtils.addConfidenceValues(resultDTO.getData(), item, answer, confidenceCalculationEnable);
                }
            }
        }
        return result;
    }

    /**
     * Returns the answer's form value, or a fixed message when an XLS or XLSX value exceeds
     * EXCEL_CELL_SIZE_LIMIT characters; CSV values are never shortened.
     */
    private String getValidFormInputValue(AwsHitQuestionAnswerItem answer, String key, SnapshotType snapshotType) {
        String formInputValue = answer.getFormInputValue();
        if ((snapshotType == SnapshotType.XLS || snapshotType == SnapshotType.XLSX) && StringUtils.isNotBlank(formInputValue) &&
                formInputValue.length() > EXCEL_CELL_SIZE_LIMIT) {
            logger.error("Content size exceeded excel limit of {} for column {}", EXCEL_CELL_SIZE_LIMIT, key);
            formInputValue = "Value is too big for excel";
        }
        return formInputValue;
    }

    /**
     * Rows for one question are built item by item. The first item creates one row per answer, up
     * to its maxTotalAnswers. A later item with several answers writes its i-th answer into the
     * i-th row and drops answers beyond the row count. A later item with zero or one answer puts
     * that value into every row lacking it. For example, 3 answers, then 1, then 2 give 3 rows:
     * all share the single value, and only the first two get the last item's answers.
     */
    private List<SubmissionResultDTO> mergeDataForMachineRun(List<AwsHitQuestion> questions, SnapshotParams params, SnapshotType snapshotType) {
        List<SubmissionResultDTO> result = new ArrayList<>();
        for (AwsHitQuestion question : questions) {
            List<SubmissionResultDTO> oneQuestionSubResults = new ArrayList<>();
            for (AwsHitQuestionItem item : question.getQuestionItems()) {
                String itemId = question.getItemId().toString();
                String answerKey = item.getAnswerKey(itemId);
                if (oneQuestionSubResults.isEmpty()) {
                    fillEmptyDtoListByAnswers(oneQuestionSubResults, answerKey, item, question, params, snapshotType);
                } else {
                    boolean isMultipleAnswerItems = item.getAnswerItems().size() > 1;
                    if (isMultipleAnswerItems) {
                        fillMultipliedDtoList(oneQuestionSubResults, answerKey, item, params, snapshotType);
                    } else {
                        fillNotEmptyDtoListByAnswers(oneQuestionSubResults, answerKey, item, params, snapshotType);
                    }
                }
            }
            result.addAll(oneQuestionSubResults);
        }
        return result;
    }

    /**
     * Lower case takes precedence over upper case. Only when neither is set is a listed export
     * column mapped back to its original spelling; any other name is returned unchanged.
     */
    private String getColumnName(String name, SnapshotParams params) {
        if (params.isLowerColumnNameCase()) {
            name = name.toLowerCase();
        } else if (params.isUpperColumnNameCase()) {
            name = name.toUpperCase();
        } else if (params.isExportColumnsDefined() && params.isExportColumnsContains(name)) {
            return params.getOriginalColumnName(name);
        }
        return name;
    }

    /**
     * The null check reads the raw key, while putData stores under the renamed column name.
     */
    private void fillNotEmptyDtoListByAnswers(List<SubmissionResultDTO> resultDTOList, String key, AwsHitQuestionItem item, SnapshotParams params, SnapshotType snapshotType) {
        for (SubmissionResultDTO resultDTO : resultDTOList) {
            for (int i = 0; i < item.getMaxTotalAnswers() && i < item.getAnswerItems().size(); i++) {
                if (resultDTO.getData().get(key) == null) {
                    AwsHitQuestionAnswerItem answer = item.getAnswerItem(i);
                    String value = getValidFormInputValue(answer, key, snapshotType);
                    putData(resultDTO, key, value, false, params);
                }
            }
        }
    }

    /**
     * Rows are matched to answers by position; answers beyond the existing row count are not
     * written anywhere.
     */
    private void fillMultipliedDtoList(List<SubmissionResultDTO> resultDTOList,
                                                           String key,
                                                           AwsHitQuestionItem item, SnapshotParams params, SnapshotType snapshotType) {
        for (int i = 0; i < item.getMaxTotalAnswers() && i < item.getAnswerItems().size(); i++) {
            AwsHitQuestionAnswerItem answer = item.getAnswerItem(i);
            String value = getValidFormInputValue(answer, key, snapshotType);
            if (resultDTOList.size() > i) {
                putData(resultDTOList.get(i), key, value, false, params);
            }
        }
    }

    /**
     * Each allowed answer becomes its own row, carrying the question's hit uuid, item id and link,
     * plus the Rejected flag unless only data is exported.
     */
    private void fillEmptyDtoListByAnswers(List<SubmissionResultDTO> resultDTOList,
                                           String key,
                                           AwsHitQuestionItem item, AwsHitQuestion question, SnapshotParams params, SnapshotType snapshotType) {
        for (int i = 0; i < item.getMaxTotalAnswers() && i < item.getAnswerItems().size(); i++) {
            AwsHitQuestionAnswerItem answer = item.getAnswerItem(i);
            String value = getValidFormInputValue(answer, key, snapshotType);
            SubmissionResultDTO resultDTO = createSubmissionDtoWithoutAnswerData(question);
            if (!params.isDataOnly()) {
                putData(resultDTO, REJECTED, String.valueOf(question.isRejected()), false, params);
            }
            putData(resultDTO, key, value, false, params);
            resultDTOList.add(resultDTO);
        }
    }

    /**
     * Writes the value under the renamed column, or skips it when the export rules exclude that
     * column; isHuman does not affect the result.
     */
    protected void putData(SubmissionResultDTO resultDTO, String key, String value, boolean isHuman, SnapshotParams params) {
        String columnName = getColumnName(key, params);
        if (isNeedToAddColumn(columnName, params)) {
            resultDTO.getData().put(columnName, value);
        }
    }

    /**
     * With dataOnly set, columns starting with "_sys_" are dropped unless explicitly listed for
     * export. When export columns are defined, only listed columns pass. Otherwise every column
     * passes.
     */
    private boolean isNeedToAddColumn(String columnName, SnapshotParams params) {
        if (params.isDataOnly() && columnName.startsWith("_sys_") && !params.isExportColumnsContains(columnName)) {
            return false;
        }
        return !(params.isExportColumnsDefined() && !params.isExportColumnsContains(columnName));
    }

    protected SubmissionResultDTO createSubmissionDtoWithoutAnswerData(AwsHitQuestion question) {
        AwsHit hit = question.getHit();
        SubmissionResultDTO resultDTO = new SubmissionResultDTO(hit.getUuid(), question.getItemId());
        // The link is the hit's external URL with the item id appended as a fragment.
        resultDTO.setExternalUrl(hit.getExternalURL() + "#" + question.getItemId());
        return resultDTO;
    }

    /**
     * CSV always asks the exporter for bytes. XLS and XLSX skip the bytes until finishGeneration
     * is true, so only the closing call produces content. XLSX values are adjusted first by
     * fixDataForXlsx. Any other type throws UnsupportedOperationException, which the
     * automatic-type entry point turns into a null snapshot.
     */
    private void generateReportFile(SnapshotType snapshotType, SnapshotBuilderContext context, boolean finishGeneration) {
        switch (snapshotType) {
            case CSV: {
                 context.getParameters().put("skipContentInBytes", false);
                 SubmissionCsvExporter.getInstance().export(context);
                 break;
            }
            case XLS: {
                 context.getParameters().put("skipContentInBytes", !finishGeneration);
                 xlsExporter.export(context);
                 break;
            }
            case XLSX: {
                 context.getParameters().put("skipContentInBytes", !finishGeneration);
                 @SuppressWarnings("unchecked")
                 List<SubmissionResultDTO> resultDTOs = (List<SubmissionResultDTO>) context.getParameters().get(
                         "submissionResults");
                 fixDataForXlsx(resultDTOs);
                 exporter.export(context);
                 break;
            }
            default: throw new UnsupportedOperationException("Can not generate snapshot. Snapshot type is not supported");
        }
    }

    /**
     * Returns the run followed by its ancestors level by level, without repeats in the list.
     */
    public List<Run> getLinkedRuns(Run run) {
        List<Run> result = new ArrayList<>();
        result.add(run);

        List<Run> runs = Collections.singletonList(run);
        fillLinkedRuns(runs, result);
        return result;
    }

    /**
     * Each run's parent field may hold several comma-separated UUIDs, and each parent is looked up
     * with its description loaded. A run marked as snapshot root does not pass on its parents,
     * which ends that branch. Parents already in the result are not added again but are still
     * expanded on the next level.
     */
    private void fillLinkedRuns(List<Run> runs, List<Run> result) {
        List<Run> nextLevel = new ArrayList<>();
        for (Run run : runs) {
                if (run.getParentRunUUID() != null && 
                        !(Boolean.TRUE.equals(run.getDescription().getSnapshotRoot()))) {
                    StringTokenizer tkn = new StringTokenizer(run.getParentRunUUID(), ",");
                    while (tkn.hasMoreElements()) {
                        run = runService.getByUUID(tkn.nextToken(), "description");
                        if (!result.contains(run)) {
                            result.add(run);
                        }
                        nextLevel.add(run);
                    }
                }
        }
        
        if (!nextLevel.isEmpty()) {
            fillLinkedRuns(nextLevel, result);
        }
    }

    /**
     * Filter that rejects gold questions; the record cap defaults to -1, meaning no cap in
     * filterQuestions.
     */
    public static class SkipGoldDataFilter implements DataFilter {
        private int maxRecordsCount = -1;

        @Override
        public int getMaxRecordsCount() {
            return maxRecordsCount;
        }

        @Override
        public void setMaxRecordsCount(int maxRecordsCount) {
            this.maxRecordsCount = maxRecordsCount;
        }

        @Override
        public boolean matches(AwsHitQuestion question) {
            return !question.isGold();
        }

    }

    /**
     * Also rejects questions that have no items or expired without assignments.
     */
    public static class SkipGoldAndEmptyDataFilter extends SkipGoldDataFilter {
        @Override
        public boolean matches(AwsHitQuestion question) {
            return !isEmpty(question) && super.matches(question);
        }
    }

    /**
     * Matches non-empty questions that fail the high-confidence test; because that test rejects
     * gold questions, non-empty gold questions match here.
     */
    public static class LowConfidenceDataFilter extends HighConfidenceDataFilter {
        @Override
        public boolean matches(AwsHitQuestion question) {
            return !isEmpty(question) && !super.matches(question);
        }
    }

    /**
     * Matches non-empty, non-gold questions where every answer's confidence equals its item's
     * total assignment count. A value of -1 on either side counts as unknown, and that answer is
     * not checked.
     */
    public static class HighConfidenceDataFilter extends SkipGoldDataFilter {
        @Override
        public boolean matches(AwsHitQuestion question) {
            if (isEmpty(question) || !super.matches(question))
                return false;
            List<AwsHitQuestionItem> questionItems = question.getQuestionItems();
            for (AwsHitQuestionItem questionItem : questionItems) {
                List<AwsHitQuestionAnswerItem> answerItems = questionItem.getAnswerItems();
                for (AwsHitQuestionAnswerItem answerItem : answerItems) {
                    int confidence = answerItem.getConfidence();
                    int totalAssignment = questionItem.getTotalAssignment();
                    if (confidence != -1 && totalAssignment != -1 && confidence != totalAssignment) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Row filter passed to getSnapshotDataBasedOnQuestions; its max records count caps accepted
     * rows per run.
     */
    public interface DataFilter {
        boolean matches(AwsHitQuestion question);

        int getMaxRecordsCount();

        void setMaxRecordsCount(int maxRecordsCount);
    }

    /**
     * A question counts as empty when it has no items or expired without any assignment.
     */
    private static boolean isEmpty(AwsHitQuestion question) {
        boolean emptyData = CollectionUtils.isEmpty(question.getQuestionItems())
                || question.getStatus() == AwsHitQuestionStatus.EXPIRED_WITHOUT_ASSIGNMENTS;
        return emptyData;
    }
}
