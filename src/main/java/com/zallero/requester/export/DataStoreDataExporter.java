package com.zallero.requester.export;

import au.com.bytecode.opencsv.CSVWriter;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.ExternalDataStoreColumn;
import com.zallero.requester.service.datastore.IDataStoreAccessor;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.datastore.convert.IDataStoreConvertService;
import com.zallero.requester.service.datastore.impl.DataStoreAccessor;
import com.zallero.requester.util.AnswerUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Writes the rows of a data store picked by the criteria, with a header row of the column names and without
 * the id column. Values are formatted as the data store imports them back (column type and answer options).
 */
@Service
public class DataStoreDataExporter implements IDataStoreDataExporter {

    private static final Logger logger = LoggerFactory.getLogger(DataStoreDataExporter.class);

    private static final String XLSX_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    @Autowired
    private IDataStoreAccessor dataStoreAccessor;

    @Autowired
    private IDataStoreConvertService dataStoreConvertService;

    @Autowired
    private IExternalDataStoreService dataStoreService;

    @Override
    public byte[] getCsvData(SimpleCriteriaBuilder criteriaBuilder, ExternalDataStore dataStore) throws ParseException {
        List<String[]> rows = getRows(criteriaBuilder, dataStore);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Same separator and quote as the package import reads (DataStoreContentProcessor), in the platform
        // charset it reads with.
        try (CSVWriter writer = new CSVWriter(new OutputStreamWriter(out), ',', '"')) {
            writer.writeAll(rows);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write data store '" + dataStore.getName() + "' as CSV", e);
        }
        // Read only after the writer is closed, which flushes its buffer; reading inside the try
        // could return a truncated file.
        return out.toByteArray();
    }

    /**
     * Values longer than an Excel cell holds are cut to the maximum length.
     */
    @Override
    public void exportToExcel(SimpleCriteriaBuilder criteriaBuilder, ExternalDataStore dataStore, HttpServletResponse response)
            throws ParseException {
        // Loaded before the response is touched, so a ParseException leaves it without headers or
        // content.
        List<String[]> rows = getRows(criteriaBuilder, dataStore);
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            for (int i = 0; i < rows.size(); i++) {
                // Row 0 is the header row from getRows.
                Row row = sheet.createRow(i);
                String[] values = rows.get(i);
                for (int j = 0; j < values.length; j++) {
                    // Same limit as getValidationErrorCountForXlsx, so its count is the number of
                    // cells cut here.
                    row.createCell(j).setCellValue(StringUtils.left(values[j], ReportExporterUtil.MAX_CELL_LENGTH));
                }
            }
            response.setContentType(XLSX_CONTENT_TYPE);
            // The data store name goes into the file name as is.
            response.setHeader("Content-Disposition", "attachment; filename=\"" + dataStore.getName() + ".xlsx\"");
            // Headers are set before the body is written, as they cannot change once the response
            // is committed.
            workbook.write(response.getOutputStream());
            response.flushBuffer();
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to export data store '" + dataStore.getName() + "' to Excel", e);
        }
    }

    /**
     * Counts the values that are longer than an Excel cell holds, so would be cut by {@link #exportToExcel}.
     */
    @Override
    public int getValidationErrorCountForXlsx(SimpleCriteriaBuilder criteriaBuilder, ExternalDataStore externalDataStore)
            throws ParseException {
        int count = 0;
        // Loads the data again as exportToExcel does; counts cells, not rows, and the header row
        // is checked too. Null values are not counted.
        for (String[] row : getRows(criteriaBuilder, externalDataStore)) {
            for (String value : row) {
                if (value != null && value.length() > ReportExporterUtil.MAX_CELL_LENGTH) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * The header row followed by the data rows, as strings.
     */
    private List<String[]> getRows(SimpleCriteriaBuilder criteriaBuilder, ExternalDataStore dataStore) throws ParseException {
        DataStoreAccessor.DataStoreData data = dataStoreAccessor.load(dataStore, null, null, criteriaBuilder);
        // The caller's data store may come without its field schema, so the answer options are read from the stored one.
        ExternalDataStore withAnswers = dataStoreService.getById(dataStore.getId(), "fieldSchema", "fieldSchema.answers");
        // The options are looked up below by output column name.
        Map<String, String> answerOptions = AnswerUtils.getAnswerOptionsMap(withAnswers.getFieldSchema().getAnswers());
        String[] headers = data.getHeaders();

        // The id column comes with an empty header and is left out.
        List<Integer> positions = new ArrayList<>();
        // positions, columns and names run in step: entry i of each describes output column i.
        // Example: headers (empty, a, b) give positions [1, 2], so a source row [7, x, y] becomes
        // the converted [x, y].
        List<ExternalDataStoreColumn> columns = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < headers.length; i++) {
            if (StringUtils.isEmpty(headers[i])) {
                continue;
            }
            ExternalDataStoreColumn column = dataStore.getColumnByName(headers[i]);
            positions.add(i);
            columns.add(column);
            // A header with no matching column keeps its own name, and its values are written with
            // toString, empty for null.
            names.add(column != null ? column.getName() : headers[i]);
        }

        // One extra slot for the header row.
        List<String[]> rows = new ArrayList<>(data.getRows().size() + 1);
        rows.add(names.toArray(new String[names.size()]));
        for (Object[] values : data.getRows()) {
            String[] row = new String[positions.size()];
            for (int i = 0; i < row.length; i++) {
                Object value = values[positions.get(i)];
                ExternalDataStoreColumn column = columns.get(i);
                if (column == null) {
                    row[i] = value == null ? "" : value.toString();
                } else {
                    // Values of known columns go through the converter with the column type and
                    // the options stored for that column name, or null when it has none.
                    row[i] = dataStoreConvertService.convertObjectToString(value, column.getType(), answerOptions.get(names.get(i)));
                }
            }
            rows.add(row);
        }
        // Minus one so the header row is not counted.
        logger.debug("Exported {} rows of data store '{}'", rows.size() - 1, dataStore.getName());
        return rows;
    }
}
