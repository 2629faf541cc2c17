/*
 * Turns result DTOs into plain string tables for report export: a header row followed by one row
 * per submission. Both static methods return an empty list when the data is null or empty. Both
 * also put each submission's hit UUID in a leading 'submissionUUID' column. Any missing value or
 * map becomes an empty string, so each data row has as many cells as the header row.
 */
package com.zallero.requester.export;

import com.zallero.model.HitSubmissionDataItemValue;
import com.zallero.requester.dto.OriginalDataAndResultsDTO;
import com.zallero.requester.dto.instance.results.ResultDataHeaderDTO;
import com.zallero.requester.dto.instance.results.ResultDataRecordDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportExporterUtil {

    // Maximum Excel cell length is 32767 characters
    public static final int MAX_CELL_LENGTH = 32767;

    /**
     * Static helpers only; the private constructor blocks instantiation.
     */
    private ReportExporterUtil() {
        super();
    }

    public static List<List<String>> prepareResultsData(List<OriginalDataAndResultsDTO> data,
            Set<String> originalDataHeaders) {

        List<List<String>> result = new ArrayList<>();

        // fill result with original data, results and confidence
        if (CollectionUtils.isNotEmpty(data)) {
            List<String> row = new ArrayList<>();

            // Column sets come from the first DTO alone and are reused for every row, so keys that
            // other rows hold outside these sets are not exported.
            OriginalDataAndResultsDTO dto = data.get(0);

            // fill header
            row.add("submissionUUID");

            // Each flag records whether its section got header cells, so each data row adds cells
            // for exactly the same sections.
            boolean useResults = false;
            Set<String> resultHeaders = dto.getResultsHeaders();
            if (CollectionUtils.isNotEmpty(resultHeaders)) {
                useResults = true;
                for (String header : resultHeaders) {
                    row.add(header);
                }
            }

            boolean useConfidence = false;
            Set<String> confidenceHeaders = dto.getConfidenceHeaders();
            if (CollectionUtils.isNotEmpty(confidenceHeaders)) {
                useConfidence = true;
                for (String header : confidenceHeaders) {
                    // Confidence and estimated-confidence columns reuse the key names with a '
                    // confidence' or ' accuracy' suffix, which keeps them apart from the result
                    // columns.
                    row.add(header + " confidence");
                }
            }

            boolean useEstimatedConfidence = false;
            Set<String> estimatedConfidenceHeaders = dto.getEstimatedConfidenceHeaders();
            if (CollectionUtils.isNotEmpty(estimatedConfidenceHeaders)) {
                useEstimatedConfidence = true;
                for (String header : estimatedConfidenceHeaders) {
                    row.add(header + " accuracy");
                }
            }

            boolean useOriginalData = false;
            // Original data headers come from the caller, not from the DTO, and a null or empty
            // set skips that section.
            if (CollectionUtils.isNotEmpty(originalDataHeaders)) {
                useOriginalData = true;
                for (String header : originalDataHeaders) {
                    row.add(header);
                }
            }
            result.add(row);

            // fill data
            for (OriginalDataAndResultsDTO rowData : data) {
                row = new ArrayList<>();
                row.add(rowData.getHitUUID());

                Map<String, String> results = rowData.getResults();
                if (useResults) {
                    for (String key : resultHeaders) {
                        if (results != null) {
                            // A missing key gives an empty cell rather than the text 'null'.
                            String value = results.get(key) != null ? results.get(key) : "";
                            row.add(value);
                        } else {
                            row.add("");
                        }
                    }
                }

                Map<String, String> confidence = rowData.getConfidence();
                if (useConfidence) {
                    for (String key : confidenceHeaders) {
                        if (confidence != null) {
                            String value = confidence.get(key);
                            if (value == null) {
                                value = "";
                            }
                            row.add(value);
                        } else {
                            row.add("");
                        }
                    }
                }

                Map<String, Long> estimatedConfidence = rowData.getEstimatedConfidence();
                if (useEstimatedConfidence) {
                    for (String key : estimatedConfidenceHeaders) {
                        if (estimatedConfidence != null) {
                            Long valueLong = estimatedConfidence.get(key);
                            // Whole-number percentages get a '%' suffix, so 85 becomes '85%'.
                            String value = valueLong != null ? valueLong + "%" : "";
                            row.add(value);
                        } else {
                            row.add("");
                        }
                    }
                }

                Map<String, HitSubmissionDataItemValue> originalData = rowData.getOriginalData();
                if (useOriginalData) {
                    for (String key : originalDataHeaders) {
                        if (originalData != null) {
                            HitSubmissionDataItemValue dataItemValue = originalData.get(key);
                            // An absent item and an item with a null value both give an empty
                            // cell.
                            if (dataItemValue != null) {
                                String value = dataItemValue.getValue();
                                if (value == null) {
                                    value = "";
                                }
                                row.add(value);
                            } else {
                                row.add("");
                            }
                        } else {
                            row.add("");
                        }
                    }
                }

                result.add(row);
            }
        }
        return result;
    }

    /**
     *  Preparing result data records tables into view model as a list of values
     *
     * @param data data records values
     * @param headers data headers
     * @return result data records view model
     */
    public static List<List<String>> prepareResultDataRecords(List<ResultDataRecordDTO> data, List<ResultDataHeaderDTO> headers) {
        List<List<String>> result = new ArrayList<>();
        // fill header
        if (CollectionUtils.isNotEmpty(data)) {
            List<String> headerRow = new ArrayList<>();
            headerRow.add("submissionUUID");
            headers.forEach(header -> headerRow.add(header.getTitle()));
            result.add(headerRow);
            // fill rows
            for (ResultDataRecordDTO rowData : data) {
                List<String> row = new ArrayList<>();
                row.add(rowData.getHitUUID());
                // Cells are looked up by header id, while the header row shows the header title.
                Map<String, Object> resultData = rowData.getData();
                headers.forEach(header -> {
                    String rowValue = "";
                    // A null or empty data map gives a row of empty cells after the UUID.
                    if (MapUtils.isNotEmpty(resultData)) {
                        Object item = resultData.get(header.getId());
                        if (null != item) {
                            if (item instanceof HitSubmissionDataItemValue) {
                                HitSubmissionDataItemValue itemValue = ((HitSubmissionDataItemValue) item);
                                // Data item values unwrap to their text, and null or empty text
                                // becomes ''. Any other object is rendered with String.valueOf.
                                rowValue = StringUtils.defaultIfEmpty(itemValue.getValue(), "");
                            } else {
                                rowValue = String.valueOf(item);
                            }
                        }
                    }
                    row.add(rowValue);
                });
                result.add(row);
            }
        }
        return result;
    }
}
