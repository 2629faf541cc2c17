/*
 * Turns submission data items into comma-separated text: a header row of "identifier" plus the
 * dynamic column names, then one row per item with its id and its value for each of those columns.
 * getInstance always returns the same instance. Each call builds its own buffer and writer, so no
 * output is carried from one call to the next.
 */
package com.zallero.requester.export.csv;

import au.com.bytecode.opencsv.CSVWriter;

import com.zallero.requester.dto.HitSubmissionDataItemDTO;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvGoldQuestionExporter {

    private static final CsvGoldQuestionExporter EXPORTER = new CsvGoldQuestionExporter();
    private static final Logger logger = LoggerFactory.getLogger(CsvGoldQuestionExporter.class);

    private CsvGoldQuestionExporter() {
    }

    public static CsvGoldQuestionExporter getInstance() {
        return EXPORTER;
    }

    public String exportToCsv(List<HitSubmissionDataItemDTO> data, List<String> dynColumns) {
        StringWriter buffer = new StringWriter();
        CSVWriter writer = new CSVWriter(buffer, ',');
        List<String> entries = new ArrayList<>();
        entries.add("identifier");
        entries.addAll(dynColumns);
        writer.writeNext(entries.toArray(new String[entries.size()]));
        entries.clear();
        for (HitSubmissionDataItemDTO row : data) {
            entries.add(row.getId().toString());
            for (String dynColumn : dynColumns) {
                // The cast requires each stored value to be a String or null; any other type
                // throws ClassCastException. A missing key becomes an empty cell, so every row
                // keeps the header's width.
                String value = (String) row.getData().get(dynColumn);
                if (value == null) {
                    value = "";
                }
                entries.add(value);
            }
            writer.writeNext(entries.toArray(new String[entries.size()]));
            entries.clear();
        }
        try {
            writer.close();
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        return buffer.getBuffer().toString();
    }

}
