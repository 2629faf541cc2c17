/*
 * Copies a run and, when needed, its input data. copyInstance loads the original run by UUID and
 * hands the copying of the run itself to either the process copier or the task copier, depending
 * on the configuration. Data is then copied if the configuration asks for it or if the original
 * campaign does not require data. The data copy takes the original's files, generates main data
 * from hit items if no MAIN_DATA file existed, and re-creates the gold-marked items on the copy.
 * The read-only methods report whether runs have input data and how long a step suffix may be.
 */
package com.dorsadex.run;

import com.zallero.account.model.User;
import com.zallero.crowdcontrol.workflow.designer.util.WorkflowDesignerUtil;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.model.enums.ContentItemSourceEnum;
import com.zallero.requester.model.FileEntity;
import com.zallero.requester.model.ParsingCVSFileSource;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.FileDataType;
import com.zallero.requester.model.enums.RunTypeEnum;
import com.zallero.requester.service.file.IFileBaseService;
import com.zallero.requester.service.file.IFileService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IHitDataItemService;
import com.google.common.base.Charsets;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class InstanceCopyService implements IInstanceCopyService {

    private static final Logger logger = LoggerFactory.getLogger(InstanceCopyService.class);

    @Autowired
    private IRunService runService;

    @Autowired
    private IFileService fileService;

    @Autowired
    private IFileBaseService fileBaseService;

    @Autowired
    private IHitDataItemService dataItemService;

    @Autowired
    private CopyProcessService copyProcessService;

    @Autowired
    private CopyTaskService copyTaskService;

    @Override
    @Transactional
    public Run copyInstance(InstanceCopyConfiguration copyConfig, User user) {
        Run originalInstance = runService.getByUUID(copyConfig.getInstanceUuid());

        // instance copy
        Run copy;
        // The process flag alone picks the copier; both copiers get the same configuration,
        // original run and user, and return the new run.
        if (copyConfig.isProcessCopy()) {
            copy = copyProcessService.copyProcess(copyConfig, originalInstance, user);
        } else {
            copy = copyTaskService.copyTask(copyConfig, originalInstance, user);
        }

        // Campaigns that do not require data still get their inputs copied, even when the
        // configuration does not ask for a data copy.
        boolean copyDefaultFakeData = !originalInstance.getCampaign().isRequiresData();
        if (copyConfig.isDataCopy() || copyDefaultFakeData) {
            // input files copy
            copyInputData(copy, originalInstance);

            // copy gold items in main data
            copyMarkedAsGoldData(copy, originalInstance);
        }

        return copy;
    }

    @Override
    @Transactional(readOnly = true)
    public int getMaxStepSuffixLength(Run run) {
        // The longest task title plus the suffix must fit in 128 characters. For example, a
        // longest name of 30 leaves 98, and a name of 140 is clamped to 0.
        int maxStepTitleLength = getMaxStepTitleLength(run);
        return Math.max(128 - maxStepTitleLength, 0);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean checkInputDataExists(Run run) {
        // A MAIN_DATA or a GOLD_DATA file is enough; the second lookup only runs when the first
        // finds nothing.
        boolean inputDataExists = fileBaseService.getFileUuid(run.getId(), FileDataType.MAIN_DATA) != null;
        inputDataExists = inputDataExists || fileBaseService.getFileUuid(run.getId(), FileDataType.GOLD_DATA) != null;

        if (!inputDataExists) {
            // With no file, data counts as present only if main data generated from the run's data
            // items decodes as UTF-8 to non-blank text. Null bytes count as absent.
            byte[] bytes = dataItemService.generateMainDataOfStep(run.getId());
            String input = null != bytes ? new String(bytes, Charsets.UTF_8) : null;
            inputDataExists = StringUtils.isNotBlank(input);
        }

        // Even with data present, the result is false when the campaign does not require data.
        return run.getCampaign().isRequiresData() && inputDataExists;
    }

    @Override
    @Transactional(readOnly = true)
    public List<Long> getRunIdsWithData(List<Run> runs) {
        List<Long> ids = getRunIds(runs.stream());
        // A single batched lookup returns the run ids that have MAIN_DATA or GOLD_DATA files.
        // Unlike checkInputDataExists, there is no fallback to generated data.
        List<Long> runIdsWithFiles = fileBaseService.filterRunIdsByDataExist(ids,
                Arrays.asList(FileDataType.MAIN_DATA, FileDataType.GOLD_DATA));
        return getRunIds(
                runs.stream()
                        .filter(run -> run.getCampaign().isRequiresData())
                        .filter(run -> runIdsWithFiles.contains(run.getId()))
        );
    }

    private List<Long> getRunIds(Stream<Run> runs) {
        // distinct drops repeated runs or ids and keeps the order in which each id first appears.
        return runs.map(Run::getId).distinct().collect(Collectors.toList());
    }

    private int getMaxStepTitleLength(Run run) {
        final String structureXml = run.getCampaign().getCompositeStructureXml();
        // Parses the campaign's composite structure XML and measures the "name" attribute of each
        // task element. It yields 0 when there are no task elements.
        return WorkflowDesignerUtil.parseCompositeStructureXml(structureXml)
                .getTaskElements()
                .stream()
                .map(cell -> cell.getAttribute("name").length())
                .max(Integer::compareTo)
                .orElse(0);
    }

    /**
     * Add input files to instance copy. If there is no MAIN_DATA file, main data is generated from the original
     * run's data items, except for QUALIFICATION runs.
     */
    private void copyInputData(Run runCopy, Run originalRun) {
        Set<FileEntity> files = originalRun.getFiles();

        boolean hasMainData = false;
        // Every file is copied whatever its type; the loop also notes whether any of them was
        // MAIN_DATA.
        for (FileEntity file : files) {
            if (FileDataType.MAIN_DATA == file.getFileDataType()) {
                hasMainData = true;
            }
            FileEntity fileCopy = fileService.copyRunFile(file.getId(), runCopy.getId());
            logger.info("Added file copy '{}' to run copy '{}'", fileCopy.getName(), runCopy.getUuid());
        }

        // Main data is generated only when no MAIN_DATA file was copied, and never for
        // QUALIFICATION runs.
        if (!hasMainData && RunTypeEnum.QUALIFICATION != originalRun.getRunType()) {
            createMainDataFromHitItems(runCopy, originalRun.getId());
        }
    }

    private void createMainDataFromHitItems(Run runCopy, Long originalRunId) {
        byte[] bytes = dataItemService.generateMainDataOfStep(originalRunId);
        if (null != bytes) {
            // The generated bytes are wrapped as a comma-separated UTF-8 CSV source named
            // input_main_data.csv.
            ParsingCVSFileSource parsingCVSFileSource =
                    new ParsingCVSFileSource(new ByteArrayInputStream(bytes), "input_main_data.csv", Charsets.UTF_8.name(), ",", false);

            try {
                fileBaseService.createAndSaveFileEntity(parsingCVSFileSource, runCopy, FileDataType.MAIN_DATA, true);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        } else {
            logger.warn("Can't find main input data for run: #{}.", originalRunId);
        }
    }

    private void copyMarkedAsGoldData(Run copy, Run originalInstance) {
        List<HitSubmissionDataItem> items = dataItemService.getMarkedGoldItemsByRunId(originalInstance.getId());

        // Each gold item becomes a new item on the copy. It keeps its values and line number but
        // is always marked gold and typed ADDITIONAL, whatever the original's type.
        for (HitSubmissionDataItem item : items) {
            HitSubmissionDataItem copiedItem = new HitSubmissionDataItem();
            copiedItem.setJsonDataItemValues(item.getJsonDataItemValues());
            copiedItem.setLineNo(item.getLineNo());
            copiedItem.setMarkedGold(true);
            copiedItem.setType(ContentItemSourceEnum.ADDITIONAL);
            copiedItem.setRunId(copy.getId());
            dataItemService.save(copiedItem);
        }
    }
}
