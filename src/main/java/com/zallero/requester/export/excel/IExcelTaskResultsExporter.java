package com.zallero.requester.export.excel;

import com.zallero.requester.dto.OriginalDataAndResultsDTO;
import com.zallero.requester.dto.instance.results.ResultDataHeaderDTO;
import com.zallero.requester.dto.instance.results.ResultDataRecordDTO;

import java.util.List;
import java.util.Set;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Contract for producing task results as an XLSX workbook, from either original data with results
 * or result records with their headers.
 */
public interface IExcelTaskResultsExporter {

    /**
     * Export task results to excel format
     *
     * @param data accepted assignments data
     * @param originalDataHeaders original uploaded file headers
     * @return workbook contains table of results
     */
    XSSFWorkbook exportToExcel(List<OriginalDataAndResultsDTO> data,
                               Set<String> originalDataHeaders);


    /**
     * Export task results to excel format
     *
     * @param data accepted assignments data
     * @param dataHeaders original uploaded file headers
     * @return workbook contains table of results
     */
    XSSFWorkbook exportToExcel(List<ResultDataRecordDTO> data,
                               List<ResultDataHeaderDTO> dataHeaders);

}
