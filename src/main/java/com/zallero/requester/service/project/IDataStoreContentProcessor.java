/*
 * Declares one operation that adds a row, given as a string-to-string map, to a CSV file for a
 * data store, returning an int and possibly throwing IOException.
 */
package com.zallero.requester.service.project;

import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.service.audit.DataStoreAuditContext;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Appends new data to csv data store content.
 */
public interface IDataStoreContentProcessor {

    int appendDataStoreContent(File csvFile, Map<String, String> row, DataStoreAuditContext context, ExternalDataStore store)
            throws IOException;

}
