/*
 * Declares operations on FileBase records keyed by Long. It covers lookups by id, UUID, run or
 * data store id, with or without the file data, and creation of file entities from a
 * ParsingCVSFileSource, optionally bound to a Run and a FileDataType. It also covers saving raw
 * bytes with a name and MIME type, and run-level changes such as giving a run an uploaded file or
 * a no-data file. The Long-returning createFileEntity overloads take the same arguments as the
 * FileEntity-returning createAndSaveFileEntity ones.
 */
package com.zallero.requester.service.file;

import com.zallero.requester.model.FileBase;
import com.zallero.requester.model.FileEntity;
import com.zallero.requester.model.ParsingCVSFileSource;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.FileDataType;
import com.zallero.requester.service.IBaseService;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public interface IFileBaseService extends IBaseService<FileBase, Long> {

    FileBase getByIdFromCache(Long fileId);

    List<FileBase> getByRun(Run run);

    FileBase getByIdWithData(Long fileId);

    FileBase getByUuidWithData(String fileUuid);

    Long createFileEntity(ParsingCVSFileSource fileSource, Run run, FileDataType fileType) throws IOException;

    Long createFileEntity(ParsingCVSFileSource fileSource, Run run) throws IOException;

    Long createFileEntity(ParsingCVSFileSource parsingCVSFileSource) throws IOException;

    List<FileBase> getByDataStoreId(Long dataStoreId);

    FileBase getByDataStoreIdWithSeparator(Long dataStoreId);

    /**
     * Create new File Entity and add to Run File List.
     *
     * @param parsingFileSource data for new file
     * @param run               Run for parsingFileSource
     * @return new FileEntity
     */
    FileEntity createAndSaveFileEntity(ParsingCVSFileSource parsingFileSource, Run run) throws IOException;

    /**
     * Widest overload: adds a FileDataType and a replace flag to the run-bound form.
     */
    FileEntity createAndSaveFileEntity(ParsingCVSFileSource parsingFileSource, Run run, FileDataType fileDataType, boolean replace)
            throws IOException;

    FileEntity createAndSaveFileEntity(ParsingCVSFileSource parsingFileSource) throws IOException;

    /**
     * Create new File Entity with File Data
     *
     * @param parsingFileSource {@link ParsingCVSFileSource}
     * @return {@link FileEntity}
     * @throws IOException
     */
    FileEntity createNewFileEntity(ParsingCVSFileSource parsingFileSource) throws IOException;

    String getFileUuid(Long runId, FileDataType fileDataType);

    FileBase getByUuidWithoutData(String blFileUuid);

    Long getFileId(Long runId, FileDataType fileDataType);

    FileBase saveFile(String originalFileName, String mimeType, byte[] bytes);

    /**
     * Takes the same arguments as saveFile; which transaction it runs in is up to the
     * implementation.
     */
    FileBase saveFileInNewTransaction(String originalFileName, String mimeType, byte[] bytes);

    int updateFileType(String fileUuid, Long fileTypeId);

    void cleanGoldFileEntity(Long goldFileId);

    List<Long> filterRunIdsByDataExist(List<Long> runIds, List<FileDataType> fileDataType);

    void setNewFileForRun(String uploadFileUuid, Long runId);

    void setNoDataFileForRun(Long runId);

    FileBase createNoDataUploadData();

    /**
     * The separator here is a plain String, unlike the FileSeparatorEnum used by the CSV
     * validator.
     */
    void writeNoDataContent(Writer writer, String encoding, String separator) throws IOException;
}
