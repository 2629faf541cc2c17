/*
 * Builds an XLSX workbook of task results from either of two input shapes. Both overloads flatten
 * their input into rows of strings through ReportExporterUtil. The private exportToExcel copies
 * those rows into one sheet named "TaskResults": list row i goes to sheet row i, and value j goes
 * to column j.
 */
package com.zallero.requester.export.excel;

import com.zallero.requester.dto.OriginalDataAndResultsDTO;
import com.zallero.requester.dto.instance.results.ResultDataHeaderDTO;
import com.zallero.requester.dto.instance.results.ResultDataRecordDTO;
import com.zallero.requester.export.ReportExporterUtil;

import java.util.List;
import java.util.Set;

import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Component;

@Component
public class ExcelTaskResultsExporter implements IExcelTaskResultsExporter {

    @Override
    public XSSFWorkbook exportToExcel(List<OriginalDataAndResultsDTO> data,
                                      Set<String> originalDataHeaders) {
        List<List<String>> rowsList = ReportExporterUtil.prepareResultsData(data, originalDataHeaders);
        return exportToExcel(rowsList);
    }

    @Override
    public XSSFWorkbook exportToExcel(List<ResultDataRecordDTO> data,
                                      List<ResultDataHeaderDTO> dataHeaders) {
        List<List<String>> rowsList = ReportExporterUtil.prepareResultDataRecords(data, dataHeaders);
        return exportToExcel(rowsList);
    }

    private XSSFWorkbook exportToExcel(List<List<String>> rows) {
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet sheet = wb.createSheet("TaskResults");
        int rowNum = 0;
        for (List<String> strings : rows) {
            XSSFRow row = sheet.createRow(rowNum++);
            int index = 0;
            // Each row gets only as many cells as it has values, and every value is stored as
            // text. Numeric results are therefore not typed as numbers in the sheet.
            for (String value : strings) {
                row.createCell(index++).setCellValue(new XSSFRichTextString(value));
            }
        }
        return wb;
    }

}
