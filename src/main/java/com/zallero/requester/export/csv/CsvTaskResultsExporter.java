/*
 * Turns task results into comma-separated text for either of two input shapes. Each public
 * overload flattens its input into rows of strings through ReportExporterUtil. The private
 * exportToCsv then writes those rows in list order. It adds no header of its own, so a header
 * appears only if the util puts one in the rows.
 */
package com.zallero.requester.export.csv;

import au.com.bytecode.opencsv.CSVWriter;

import com.zallero.requester.dto.OriginalDataAndResultsDTO;
import com.zallero.requester.dto.instance.results.ResultDataHeaderDTO;
import com.zallero.requester.dto.instance.results.ResultDataRecordDTO;
import com.zallero.requester.export.ReportExporterUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CsvTaskResultsExporter implements ICsvTaskResultsExporter {

    private static final Logger logger = LoggerFactory
            .getLogger(CsvTaskResultsExporter.class);

    @Override
    public String exportToCsv(List<OriginalDataAndResultsDTO> data,
                              Set<String> originalDataHeaders) {
        List<List<String>> rowsList = ReportExporterUtil.prepareResultsData(data, originalDataHeaders);
        return exportToCsv(rowsList);
    }

    @Override
    public String exportToCsv(List<ResultDataRecordDTO> data,
                              List<ResultDataHeaderDTO> dataHeaders) {
        List<List<String>> rowsList = ReportExporterUtil.prepareResultDataRecords(data, dataHeaders);
        return exportToCsv(rowsList);
    }

    private String exportToCsv(List<List<String>> rows) {
        StringWriter buffer = new StringWriter();
        CSVWriter writer = new CSVWriter(buffer, ',');
        for (List<String> entries : rows) {
            // Each inner list becomes one line with as many fields as it has values. Rows of
            // different lengths are written as they are, without padding.
            writer.writeNext(entries.toArray(new String[0]));
        }
        // Closing flushes buffered output into the StringWriter before its text is read. A failure
        // is only logged, and whatever was written is still returned.
        try {
            writer.close();
        } catch (IOException e) {
            logger.error("Couldn't create csv file for task results", e);
        }
        return buffer.getBuffer().toString();
    }

}
