package com.dorsadex.service.export;

/**
 * Helper for generation CSV file.
 *
 */
public interface CsvExportHelper {

    /**
     * Escape each value of CSV document, passed as byte array.
     * @param csvDocument CSV document
     * @return escaped CSV document
     */
    byte[] escapeCsvValues(final byte[] csvDocument);

}
