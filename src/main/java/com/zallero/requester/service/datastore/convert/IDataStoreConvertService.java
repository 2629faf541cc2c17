package com.zallero.requester.service.datastore.convert;

import com.zallero.requester.model.Answer;
import com.zallero.requester.model.ExternalDataStoreColumn;
import com.zallero.requester.model.enums.DataStoreColumnType;

import java.text.ParseException;

/**
 * Each answer from request creates a column in the data store. This service converts values between strings and
 * the objects stored for each column type.
 */
public interface IDataStoreConvertService
{

    ExternalDataStoreColumn convertToColumn(Answer answer);

    /**
     * Returns the converter bound to this column type; a null type gives null.
     */
    IDataStoreValueConverter getConverter(DataStoreColumnType columnType);

    /**
     * Parses a string into the stored object for the column type; if conversion fails the result
     * is null.
     */
    Object convertStringToObject(String value, DataStoreColumnType columnType, String format);

    /**
     * Formats a stored object back to a string; a null value gives an empty string.
     */
    String convertObjectToString(Object value, DataStoreColumnType columnType, String format) throws ParseException;

}
