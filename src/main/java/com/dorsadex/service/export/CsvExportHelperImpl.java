/*
 * Re-encodes a CSV document: each parsed record goes through CsvUtils.escapeLineValues and is
 * written back out by a CSV writer. escapeCsvValues reads the whole input into rows, then
 * convertToByteArray serializes all of them at once.
 */
package com.dorsadex.service.export;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.zallero.utils.CsvUtils;
import com.dorsadex.service.exception.CsvProcessingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CsvExportHelperImpl implements CsvExportHelper {

    private static final Logger logger = LoggerFactory.getLogger(CsvExportHelperImpl.class);

    @Override
    public byte[] escapeCsvValues(final byte[] csvDocument) {
        List<String[]> escapedStrings = new ArrayList<>();

        // No charset is passed, so the bytes are decoded with the platform default charset, and
        // convertToByteArray encodes with it too.
        try (
                final Reader reader = new InputStreamReader(new ByteArrayInputStream(csvDocument));
                final CSVReader csvReader = new CSVReader(reader)
        ) {
            String[] line = csvReader.readNext();
            // Empty input gives no rows at all, so the result is an empty array.
            while (line != null) {
                String[] escapedValues = CsvUtils.escapeLineValues(line);
                escapedStrings.add(escapedValues);
                line = csvReader.readNext();
            }
            return convertToByteArray(escapedStrings);
        } catch (Exception exception) {
            throw new CsvProcessingException("Unable to escape CSV document", exception);
        }
    }

    private byte[] convertToByteArray(final List<String[]> stringList) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try (
                final CSVWriter csvWriter = new CSVWriter(new OutputStreamWriter(byteArrayOutputStream))
        ) {
            for (String[] element : stringList) {
                csvWriter.writeNext(element);
            }
        } catch (IOException exception) {
            logger.error("Unable to close CSV writer resource", exception);
        }

        // Read only after try-with-resources has closed the writer, which flushes its buffered
        // characters into the byte stream; reading earlier could lose the tail. If closing fails,
        // the error is logged and the bytes already written are returned.
        return byteArrayOutputStream.toByteArray();
    }

}
