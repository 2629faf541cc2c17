/*
 * Ties one column type to the convert service and forwards every call to it with that type. The
 * service's map can then hand out a ready converter for each type.
 */
package com.zallero.requester.service.datastore.convert.impl;

import com.zallero.requester.model.enums.DataStoreColumnType;
import com.zallero.requester.service.datastore.convert.IDataStoreConvertService;
import com.zallero.requester.service.datastore.convert.IDataStoreValueConverter;

import java.text.ParseException;

public class DataStoreValueConverter implements IDataStoreValueConverter
{

    private DataStoreColumnType columnType;
    private IDataStoreConvertService convertService;

    public DataStoreValueConverter(final DataStoreColumnType columnType, final IDataStoreConvertService convertService)
    {
        this.columnType = columnType;
        this.convertService = convertService;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getAsObject(String value) throws ParseException
    {
        // A null option fails the service's blank check, so DATE and TIMESTAMP fall back to their
        // default patterns.
        return getAsObjectWithOption(value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAsString(Object value) throws ParseException
    {
        return getAsStringWithOption(value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getAsObjectWithOption(String value, String option) throws ParseException
    {
        // The service catches parse failures and returns null, so a bad string yields null here
        // rather than a ParseException.
        return convertService.convertStringToObject(value, columnType, option);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAsStringWithOption(Object value, String option) throws ParseException
    {
        return convertService.convertObjectToString(value, columnType, option);
    }
}
