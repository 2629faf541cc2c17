package com.zallero.dorsadex.repository.file;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.FileBase;
import com.zallero.requester.model.enums.FileDataType;

import java.util.List;

public interface IFileBaseRepository extends IGenericRepository<FileBase, Long> {

    /**
     * The latest file on the data store that has a separator, or null.
     */
    FileBase getByDataStoreIdWithSeparator(Long dataStoreId);

    /**
     * The value of the property ("id", "uuid", ...) of the run's file of the data type, or null.
     */
    Object getFileColumn(String column, Long runId, FileDataType fileDataType);

    /**
     * Sets the content type of the file; returns the number of files changed.
     */
    int updateFileType(String fileType, Long id);

    /**
     * Deletes every file of the run that has the data type. Nothing happens when no file matches.
     */
    void deleteFileEntityByRunId(Long runId, FileDataType fileDataType);

    /**
     * The given run ids that have a file of one of the data types.
     */
    List<Long> filterRunIdsByFileExist(List<Long> runIds, List<FileDataType> dataTypes);

    /**
     * Makes the file with the UUID the main data file of the run.
     */
    void convertFileToFileEntityWithRun(String fileUuid, Long runId);
}
