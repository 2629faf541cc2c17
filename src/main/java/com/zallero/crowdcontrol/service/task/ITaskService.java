package com.zallero.crowdcontrol.service.task;

import com.zallero.model.HitSubmissionDataItem;
import com.zallero.requester.model.FileEntity;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.FileDataType;
import com.zallero.requester.service.file.dto.ExtendedFileData;

import java.util.List;

/**
 * Loads, generates and saves the file data behind tasks. Methods named Cached are the paired
 * variants that the see tags point to for the same lookup.
 */
public interface ITaskService {
    /**
     * Retriever data for real processing.
     * If record limit is used, the section is also filtered using begin data and limit records.
     * Can be used for evaluating preview.
     *
     * @param runId ID of Run
     * @param fileDataType data for evaluation type: main data, gold data, sybil detection data
     * @param isFake Do we need to generate demo data if we don't have any.
     * @return Extended data
     * @see ITaskService#loadData(Long, FileDataType, boolean, String)
     */
    ExtendedFileData loadData(Long runId, FileDataType fileDataType, boolean isFake);

    /**
     * Retriever data for real processing.
     * If record limit is used, the section is also filtered using begin data and limit records.
     * Can be used for evaluating preview.
     *
     * @param runId
     * @param fileDataType    data for evaluation type: main data, gold data, sybil detection data
     * @param isFake          Do we need to generate demo data if we don't have any.
     * @param fileFormat
     * @return Extended data
     * @see ITaskService#loadDataCached(Run, FileDataType, boolean, String)
     */
    ExtendedFileData loadData(Long runId, FileDataType fileDataType, boolean isFake, String fileFormat);

    /**
     * @param run
     * @param fileDataType    data for evaluation type: main data, gold data, sybil detection data
     * @param isFake          Do we need to generate demo data if we don't have any.
     * @param fileFormat
     * @return  internal extended file data
     * @see ITaskService#loadData(Long, FileDataType, boolean, String)
     */
    ExtendedFileData loadDataCached(Run run, FileDataType fileDataType, boolean isFake, String fileFormat);

    /**
     * Just get file data without any modifications.
     *
     * @param taskId ID of Task
     * @param isFake Do we need to generate demo data if we don't have any.
     */
    ExtendedFileData loadDataById(Long taskId, boolean isFake);

    /**
     * Just get file data without any modifications.
     *
     * @param taskId     ID of Task
     * @param isFake     Do we need to generate demo data if we don't have any.
     * @param fileFormat
     * @return Extended data
     * @see ITaskService#loadDataByIdCached(Long, boolean, String)
     */
    ExtendedFileData loadDataById(Long taskId, boolean isFake, String fileFormat);

    /**
     * @param taskId
     * @param isFake
     * @param fileFormat
     * @see ITaskService#loadDataById(Long, boolean, String)
     */
    ExtendedFileData loadDataByIdCached(Long taskId, boolean isFake, String fileFormat);

    /**
     * Get file from task. If file doesn't exist it generate file and saves it to storage and to entity.
     *
     * @param run      Task for which is obtained data
     * @param fileType type of data from entity's field
     * @return file entity
     */
    FileEntity getExistingFile(Run run, FileDataType fileType);

    /**
     * Just get file data without any modifications.
     *
     * @param runId
     * @return Extended data
     * @see ITaskService#loadDataCached(Long, String)
     */
    ExtendedFileData loadData(Long runId);

    /**
     * @param taskId
     * @param fileFormat
     * @see ITaskService#loadData(Long)
     */
    ExtendedFileData loadDataCached(Long taskId, String fileFormat);

    /**
     * Get file data count without any modifications.
     *
     * @param run Run
     * @param fileDataType
     * @return records count
     */
    Integer getRecordsCount(Run run, FileDataType fileDataType);

    /**
     * Get FileData from timeline of run.
     * @param taskId
     */
    ExtendedFileData getMainDataOfRun(Long taskId);

    /**
     * Generate fake input records for the task
     */
    ExtendedFileData generateFakeFileData(Long taskId);

    /**
     * Save gold data for the run
     * @param taskId
     * @param goldDataSet
     */
    void saveGoldData(Long taskId, ExtendedFileData goldDataSet, List<HitSubmissionDataItem> fileDataIndices);

    /**
     * Save main data for HTTask
     */
    void saveMainDataForHT(Run mainRun, ExtendedFileData fileData);

    /**
     * Save main data for BPTask
     */
    void saveMainDataForBP(Long taskId, ExtendedFileData data);
}
