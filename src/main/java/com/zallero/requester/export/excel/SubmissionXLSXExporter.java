/*
 * Supplies the spreadsheet export's workbook format, so each export builds an XSSF (Office Open
 * XML) workbook.
 */
package com.zallero.requester.export.excel;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;

@Service
public class SubmissionXLSXExporter extends SubmissionExcelExporter {

    @Override
    protected Workbook createWorkbook() {
        return new XSSFWorkbook();
    }
}
