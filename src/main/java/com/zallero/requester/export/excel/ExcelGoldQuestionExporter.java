/*
 * Builds an XLSX workbook whose single sheet holds gold-question data. Row 0 has "identifier"
 * followed by the dynamic column names. Each following row has one item's id and its values for
 * those columns, all as rich-text cells. getInstance always returns the same instance, and each
 * call creates a fresh workbook.
 */
package com.zallero.requester.export.excel;

import com.zallero.requester.dto.HitSubmissionDataItemDTO;

import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelGoldQuestionExporter {

    private static ExcelGoldQuestionExporter exporter = new ExcelGoldQuestionExporter();

    private ExcelGoldQuestionExporter() {
    }

    public static ExcelGoldQuestionExporter getInstance() {
        return exporter;
    }

    public XSSFWorkbook exportToExcel(List<HitSubmissionDataItemDTO> data, List<String> dynColumns) {
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet sheet = wb.createSheet("GoldQuestionResults");
        int rowNum = 0;
        XSSFRow row = sheet.createRow(rowNum);
        int index = 0;
        row.createCell(index++).setCellValue(new XSSFRichTextString("identifier"));
        for (String header : dynColumns) {
            row.createCell(index++).setCellValue(new XSSFRichTextString(header));
        }
        for (HitSubmissionDataItemDTO rowData : data) {
            // The cell index resets for each data row, while rowNum keeps counting from the header
            // row, so item k lands on sheet row k+1.
            index = 0;
            rowNum++;
            row = sheet.createRow(rowNum);
            row.createCell(index++).setCellValue(new XSSFRichTextString(rowData.getId().toString()));
            for (String dynColumn : dynColumns) {
                // The cast requires String or null values; null and missing keys become empty
                // cells so columns stay aligned.
                String value = (String) rowData.getData().get(dynColumn);
                if (value == null) {
                    value = "";
                }
                row.createCell(index++).setCellValue(new XSSFRichTextString(value));
            }
        }
        return wb;
    }

}
