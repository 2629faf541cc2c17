/*
 * Declares a two-way converter between a stored column value and its string form, optionally
 * guided by a format option string.
 */
package com.zallero.requester.service.datastore.convert;

import java.text.ParseException;

public interface IDataStoreValueConverter
{

    Object getAsObject(String value) throws ParseException;

    Object getAsObjectWithOption(String value, String option) throws ParseException;

    String getAsString(Object value) throws ParseException;

    String getAsStringWithOption(Object value, String option) throws ParseException;
}
