/*
 * Writes submission results into one spreadsheet across successive batches that share the
 * context's parameter map. The batch with batchIndex 0 creates the workbook, sheet and header row,
 * and stores the workbook, creation helper and the three header lists in the map. Later batches
 * read these back, along with the next free row number. Each row gets info cells, then data cells
 * after "macro|SUBS(...)" values are resolved, then group cells. After every batch the running
 * counts are stored and, unless skipContentInBytes is set, the whole workbook so far is serialized
 * into generatedContent.
 */
package com.zallero.requester.export.excel;

import com.zallero.requester.dto.SubmissionResultDTO;
import com.zallero.requester.export.AbstractSubmissionExporter;
import com.zallero.requester.export.HeaderBuilder;
import com.zallero.requester.service.file.impl.SnapshotBuilderContext;
import com.google.common.collect.ImmutableList;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SubmissionExcelExporter extends AbstractSubmissionExporter {

    private static final Logger logger = LoggerFactory.getLogger(SubmissionExcelExporter.class);

    /**
     * Row 0 holds the headers, so data starts at row 1 in the first batch; later batches continue
     * from the stored workbookRowNumber instead.
     */
    private static final int DATA_FIRST_ROW = 1;
    private static final int HEADER_ROW_NUMBER = 0;
    /**
     * Cell values starting with this prefix, in any letter case, are resolved by processMacros;
     * SUBS is the only function name it acts on.
     */
    private static final String MACRO_PREFIX = "macro|";
    private static final String SUBS = "SUBS";
    private static final String SHEET_NAME = "Assignments";

    @Override
    public void export(SnapshotBuilderContext context) {
        // These casts unbox the map values, so a missing dataOnly, selectColumns or batchIndex key
        // throws a NullPointerException here.
        boolean dataOnly = (Boolean) context.getParameters().get("dataOnly");
        @SuppressWarnings("unchecked")
        List<String> originalFileColumns = (List<String>) context.getParameters().get("originalColumns");
        @SuppressWarnings("unchecked")
        List<SubmissionResultDTO> submissionResults = (List<SubmissionResultDTO>) context.getParameters()
                .get("submissionResults");
        boolean selectColumnsToExport = (Boolean) context.getParameters().get("selectColumns");
        int rowNumber = DATA_FIRST_ROW;

        Workbook workbook;
        Sheet sheet;
        CreationHelper createHelper;
        List<String> dataHeaders;
        List<String> groupHeaders;
        List<String> infoHeaders;

        // The batchIndex 0 call must come first, because every later batch reads the workbook,
        // helper, header lists and row number that this branch stores.
        int batchIndex = (Integer) context.getParameters().get("batchIndex");
        if (batchIndex == 0) {
            // create workbook and headers
            workbook = createWorkbook();
            context.getParameters().put("workbook", workbook);

            sheet = workbook.createSheet(SHEET_NAME);
            // Creating a new CreationHelper object
            createHelper = workbook.getCreationHelper();
            context.getParameters().put("workbookHelper", createHelper);

            logger.debug("Excel exporting to {} with file columns {}", SHEET_NAME, originalFileColumns);

            // Headers are computed only from the first batch's results; later batches reuse the
            // stored lists, so a column that appears only in later batches gets no cell.
            Map<String, HeaderBuilder.HeaderType> headers = calculateHeaders(submissionResults, dataOnly);
            dataHeaders = getDataHeaders(headers, originalFileColumns);
            groupHeaders = getGroupHeaders(headers);
            infoHeaders = getInfoHeaders(headers);

            // The selection is applied before the header row is written and before the lists are
            // stored, so every batch writes the same columns.
            if (selectColumnsToExport) {
                @SuppressWarnings("unchecked")
                List<String> selectedColumns = (List<String>) context.getParameters().get("selectedColumns");
                filterInfoHeaders(infoHeaders, selectedColumns);
                filterDataHeaders(dataHeaders, selectedColumns);
            }

            // Cells in each row are written in this same order (info, data, group), so the header
            // order and the cell loops below must change together.
            List<String> allHeaders = ImmutableList.<String>builder() //
                    .addAll(infoHeaders) //
                    .addAll(dataHeaders) //
                    .addAll(groupHeaders) //
                    .build();
            logger.debug("All headers : {}", allHeaders);

            addHeadersRow(sheet, createHelper, allHeaders);

            context.getParameters().put("dataHeaders", dataHeaders);
            context.getParameters().put("groupHeaders", groupHeaders);
            context.getParameters().put("infoHeaders", infoHeaders);

        } else {
            // get workbook and headers
            workbook = (Workbook) context.getParameters().get("workbook");
            sheet = workbook.getSheet(SHEET_NAME);
            createHelper = (CreationHelper) context.getParameters().get("workbookHelper");
            // Set at the end of the previous batch, so new rows are appended after it rather than
            // overwriting earlier rows.
            rowNumber = (Integer) context.getParameters().get("workbookRowNumber");
            dataHeaders = (List<String>) context.getParameters().get("dataHeaders");
            groupHeaders = (List<String>) context.getParameters().get("groupHeaders");
            infoHeaders = (List<String>) context.getParameters().get("infoHeaders");
        }

        /*
         * Create cells
         */
        int count = 0;
        // 'Info' headers and values should be filled out before 'Data headers'
        for (SubmissionResultDTO submissionResult : submissionResults) {
            int index = 0;
            count++;
            if (count % 1000 == 0) {
                logger.debug("Converted {} records into report", count);
            }

            Map<String, String> rowValues = new HashMap<>();
            Row row = sheet.createRow(rowNumber);

            for (String columnName : infoHeaders) {
                // Info headers
                String cellString = getInfoColumnValue(submissionResult, columnName);
                cellString = cellString == null ? "" : cellString;

                // The HitId cell shows the same text as other info cells but also links to the
                // result's external URL.
                if (!"HitId".equals(columnName)) {
                    Cell ctCell = row.createCell(index++);
                    ctCell.setCellType(Cell.CELL_TYPE_STRING);
                    ctCell.setCellValue(createHelper.createRichTextString(cellString));
                } else {
                    Hyperlink hyperlink = createHelper.createHyperlink(HyperlinkType.URL);
                    hyperlink.setAddress(submissionResult.getExternalUrl());

                    Cell currentCell = row.createCell(index++);

                    currentCell.setCellType(Cell.CELL_TYPE_STRING);
                    currentCell.setCellValue(createHelper.createRichTextString(cellString));
                    currentCell.setHyperlink(hyperlink);
                }

                // only the first info column is written for data-only exports
                if (dataOnly) {
                    break;
                }
            }

            for (String columnName : dataHeaders) {
                // A missing value becomes "" so every data header has a key in rowValues, which
                // macros read from and overwrite.
                String cellValue = submissionResult.getData().get(columnName);
                rowValues.put(columnName, StringUtils.defaultString(cellValue, ""));
            }

            // check macro
            for (Map.Entry<String, String> entry : rowValues.entrySet()) {
                String columnName = entry.getKey();
                String cellValue = entry.getValue();

                processMacros(columnName, cellValue, rowValues);
            }

            for (String columnName : dataHeaders) {
                // A cell is created even for a blank value so later columns stay aligned with
                // their headers; it is just left without a value.
                Cell cell = row.createCell(index++);

                String dataValue = rowValues.get(columnName);
                if (StringUtils.isNotBlank(dataValue)) {
                    cell.setCellType(Cell.CELL_TYPE_STRING);
                    cell.setCellValue(createHelper.createRichTextString(dataValue));
                }
            }

            for (String columnName : groupHeaders) {
                Cell cell = row.createCell(index++);
                // rowValues only holds data-header keys, so a group header that is not also a data
                // header always gets an empty cell.
                String groupValue = rowValues.get(columnName);

                if (StringUtils.isNotBlank(groupValue)) {
                    cell.setCellValue(createHelper.createRichTextString(groupValue));
                }
            }

            rowNumber++;
        }

        // contentRecordCount must be seeded before the first batch; each batch adds its own result
        // count to it.
        Integer recordCount = (Integer) context.getParameters().get("contentRecordCount");
        context.getParameters().put("contentRecordCount", recordCount + submissionResults.size());
        context.getParameters().put("workbookRowNumber", rowNumber);
        initResultContent(context, workbook);
    }

    protected abstract Workbook createWorkbook();

    private void addHeadersRow(Sheet sheet, CreationHelper createHelper, List<String> headers) {
        // Create a Row
        Row row = sheet.createRow(HEADER_ROW_NUMBER);

        for (int i = 0; i < headers.size(); i++) {
            Cell cell = row.createCell(i);
            cell.setCellType(Cell.CELL_TYPE_STRING);
            cell.setCellValue(createHelper.createRichTextString(headers.get(i)));
        }
    }

    /**
     * Replaces a "macro|SUBS(A:B)" value with the comma-separated entries of column A minus those
     * of column B, sorted and without duplicates by the TreeSet. Example: A="z,x,x,y", B="y" gives
     * "x,z". Entries are split on commas without trimming, so "x, y" yields " y", which does not
     * match "y". A blank A gives ""; other prefixed values are left as written.
     */
    private void processMacros(String columnName, String cellValue, Map<String, String> rowValues) {
        if (StringUtils.isNotBlank(cellValue) && StringUtils.startsWithIgnoreCase(cellValue, MACRO_PREFIX)) {
            int paramsStartInd = cellValue.indexOf('(');

            // Requires '(' after the start and at least one character after it; for
            // "macro|SUBS(A:B)" the '(' is at index 10.
            if (paramsStartInd > 0 && (paramsStartInd + 1) < cellValue.length()) {
                // The prefix has already matched, so this finds its bar at index 5 and the
                // function name is substring(6, 10), "SUBS".
                int funcStartedInd = cellValue.indexOf('|');
                String func = cellValue.substring(funcStartedInd + 1, paramsStartInd);

                if (SUBS.equalsIgnoreCase(func)) {
                    int paramsEndInd = cellValue.indexOf(')');
                    if (paramsEndInd > 0) {
                        String params = cellValue.substring(paramsStartInd + 1, paramsEndInd);
                        // Params without a ':' give fewer than two elements, and the value is then
                        // left as written.
                        String[] columns = StringUtils.split(params, ':');
                        if (columns.length < 2) {
                            return;
                        }
                        String column1 = StringUtils.trim(columns[0]);
                        String column2 = StringUtils.trim(columns[1]);
                        String column1Value = rowValues.get(column1);
                        String column2Value = rowValues.get(column2);

                        if (StringUtils.isNotBlank(column1Value)) {
                            Set<String> splittedColumn1 = new TreeSet<>();
                            Set<String> splittedColumn2 = new HashSet<>();

                            for (String splittedValue : StringUtils.split(column1Value, ",")) {
                                splittedColumn1.add(splittedValue);
                            }

                            if (column2Value != null) {
                                for (String splittedValue : StringUtils.split(column2Value, ",")) {
                                    splittedColumn2.add(splittedValue);
                                }
                            }

                            splittedColumn1.removeAll(splittedColumn2);
                            rowValues.put(columnName, StringUtils.join(splittedColumn1, ","));
                        } else {
                            rowValues.put(columnName, "");
                        }
                    }
                }
            }
        }
    }

    /**
     * A write failure is logged and an empty array is returned instead of the exception being
     * thrown.
     */
    private byte[] workbookToByteArray(Workbook workbook) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] result = new byte[0];
        try {
            workbook.write(out);
            out.flush();
            result = out.toByteArray();
        } catch (Exception e) {
            logger.error("Could not generate snapshot", e);
        } finally {
            IOUtils.closeQuietly(out);
        }
        return result;
    }

    private void initResultContent(SnapshotBuilderContext context, Workbook workbook) {
        // When set, the workbook is left only in the map, so the caller can skip re-serializing it
        // after every batch.
        boolean skipContentInBytes = (Boolean) context.getParameters().get("skipContentInBytes");
        if (!skipContentInBytes) {
            context.getParameters().put("generatedContent", workbookToByteArray(workbook));
        }
    }
}
