/*
 * Declares exports of an external data store's records, selected through a criteria builder: as
 * CSV bytes, as an Excel file written to an HTTP response, or as a count of XLSX validation
 * errors.
 */
package com.zallero.requester.export;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.ExternalDataStore;

import java.text.ParseException;

import javax.servlet.http.HttpServletResponse;

/**
 * Interface for Data Store data exporter
 *
 */
public interface IDataStoreDataExporter {

    byte[] getCsvData(SimpleCriteriaBuilder criteriaBuilder, ExternalDataStore dataStore) throws ParseException;

    void exportToExcel(SimpleCriteriaBuilder criteriaBuilder, ExternalDataStore dataStore, HttpServletResponse response) throws ParseException;

    int getValidationErrorCountForXlsx(SimpleCriteriaBuilder criteriaBuilder, ExternalDataStore externalDataStore) throws ParseException;
}
