package com.zallero.requester.service.file;

import com.zallero.requester.model.FileData;
import com.zallero.requester.model.FileEntity;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.FileDataType;
import com.zallero.requester.service.file.dto.ExtendedFileData;

import java.io.IOException;
import java.io.InputStream;

/**
 * Saves parsed upload data and attaches it to runs.
 */
public interface IFileService {

    void saveGoldData(ExtendedFileData fileData, Run run);

    void saveMainData(Long fileBaseId, ExtendedFileData fileData);

    /**
     * Returns the id of the processed file.
     */
    Long processMainFile(ExtendedFileData fileData, Run run);

    /**
     * Remove FileEntity and FileBase pair
     *
     * @param run          run to remove data
     * @param fileDataType type same as enum values
     * @return Run with sets of new FileEntityId and FileBaseId
     */
    Run cleanData(Run run, FileDataType fileDataType);

    /**
     * Processes a file as the given data type and returns its id.
     */
    Long processFile(ExtendedFileData fileData, Run run, FileDataType fileDataType);

    FileData extractFileDataWithProperties(InputStream fileInputStream, String originalName) throws IOException;

    /**
     * Copies the file of one run onto another run.
     */
    FileEntity copyRunFile(Long sourceRunId, Long targetRunId);
}
