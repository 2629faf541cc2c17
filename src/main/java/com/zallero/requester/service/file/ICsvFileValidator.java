/*
 * Declares CSV content validation. Each method returns a CsvValidationResult and takes the content
 * either as a FileData, as raw bytes, or as an input stream, the last two with file name, encoding
 * and separator given separately.
 */
package com.zallero.requester.service.file;

import com.zallero.requester.model.FileData;
import com.zallero.requester.model.enums.FileSeparatorEnum;
import com.zallero.requester.service.file.dto.CsvValidationResult;

import java.io.IOException;
import java.io.InputStream;

public interface ICsvFileValidator {
    CsvValidationResult validateCsvData(FileData fileData) throws IOException;

    CsvValidationResult validateCsvData(byte[] data, String originalFileName, String encoding, FileSeparatorEnum separator) throws IOException;

    /**
     * This form alone declares no IOException, so implementations must handle read failures inside
     * it.
     */
    CsvValidationResult validateContent(InputStream inputStream, String originalFileName, String encoding, FileSeparatorEnum separator);

}
