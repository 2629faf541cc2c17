/*
 * Spring service that specializes the Excel submission exporter and overrides only workbook
 * creation, supplying an HSSF workbook in the binary .xls format.
 */
package com.zallero.requester.export;

import com.zallero.requester.export.excel.SubmissionExcelExporter;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.stereotype.Service;

@Service
public class SubmissionXLSExporter extends SubmissionExcelExporter {

    @Override
    protected Workbook createWorkbook() {
        return new HSSFWorkbook();
    }


}
