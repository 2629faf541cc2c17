package com.zallero.requester.export.csv;

import com.zallero.requester.dto.OriginalDataAndResultsDTO;
import com.zallero.requester.dto.instance.results.ResultDataHeaderDTO;
import com.zallero.requester.dto.instance.results.ResultDataRecordDTO;

import java.util.List;
import java.util.Set;

/**
 * Contract for producing task results as CSV text, from either original data with results or
 * result records with their headers.
 */
public interface ICsvTaskResultsExporter {

    /**
     * Export task results to csv format
     *
     * @param data accepted assignments data
     * @param originalDataHeaders original uploaded file headers
     * @return string contains table of results
     */
    String exportToCsv(List<OriginalDataAndResultsDTO> data,
                       Set<String> originalDataHeaders);


    /**
     * Export task results to csv format
     *
     * @param data accepted assignments data
     * @param dataHeaders original uploaded file headers
     * @return string contains table of results
     */
    String exportToCsv(List<ResultDataRecordDTO> data,
                       List<ResultDataHeaderDTO> dataHeaders);

}
