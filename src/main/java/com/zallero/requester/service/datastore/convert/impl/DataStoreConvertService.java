/*
 * Maps answers to typed data-store columns and converts cell values between strings and Boolean,
 * Date, Integer, BigDecimal or String objects by column type. At startup it builds one converter
 * per column type, each holding a reference back to this service, so callers reach the same
 * conversion logic either directly or through getConverter. Reading a string swallows failures and
 * yields null, while writing an object lets cast errors propagate.
 */
package com.zallero.requester.service.datastore.convert.impl;

import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AnswerTypeEnum;
import com.zallero.requester.model.ExternalDataStoreColumn;
import com.zallero.requester.model.enums.DataStoreColumnType;
import com.zallero.requester.service.datastore.convert.IDataStoreConvertService;
import com.zallero.requester.service.datastore.convert.IDataStoreValueConverter;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DataStoreConvertService implements IDataStoreConvertService
{


    /**
     * The constant <code>logger</code>.
     */
    private static final Logger logger = LoggerFactory.getLogger(DataStoreConvertService.class);

    /**
     * Marker for a missing value; it becomes null for every column type except TEXT, where it is
     * kept as text.
     */
    private static final String N_A_VALUE = "n/a";

    private final Map<DataStoreColumnType, IDataStoreValueConverter> convertersMap = new HashMap<>();

    /**
     * Runs once after Spring builds the bean; until then the converter map is empty and
     * getConverter returns null.
     */
    @PostConstruct
    public void init()
    {
        initConvertersMap();
    }

    @Override public ExternalDataStoreColumn convertToColumn(final Answer answer)
    {
        ExternalDataStoreColumn column = new ExternalDataStoreColumn();
        column.setName(answer.getAnswerCode());
        // valueOf needs the code to match an enum constant name exactly, and throws otherwise,
        // including for null.
        AnswerTypeEnum answerTypCode = AnswerTypeEnum.valueOf(answer.getAnswerTypeCode());
        column.setType(getColumnTypeByAnswerTypeCode(answerTypCode));
        return column;
    }

    @Override public IDataStoreValueConverter getConverter(final DataStoreColumnType columnType)
    {
        return convertersMap.get(columnType);
    }

    @Override public Object convertStringToObject(final String value, final DataStoreColumnType columnType, final String option)
    {

        // A null columnType is not TEXT, so "n/a" also becomes null when no type is given.
        if (N_A_VALUE.equals(value) && !DataStoreColumnType.TEXT.equals(columnType))
        {
            return null;
        }

        Object result;
        try
        {
            if (columnType == null)
            {
                result = value;
            }
            else
            {
                switch (columnType)
                {
                    case BOOLEAN:
                        // Any string other than a case-insensitive "true" gives false, null
                        // included, so this case never reaches the catch.
                        result = Boolean.valueOf(value);
                        break;
                    case DATE:
                        if (StringUtils.isNotBlank(option))
                        {
                            result = convertStringToDate(value, option);
                        }
                        else
                        {
                            result = convertStringToDate(value, "MM/dd/yyyy");
                        }
                        break;
                    case TIMESTAMP:
                        if (StringUtils.isNotBlank(option))
                        {
                            result = convertStringToDate(value, option);
                        }
                        else
                        {
                            result = convertStringToDate(value, "MM/dd/yyyy hh:mm aaa");
                        }
                        break;
                    case INTEGER:
                        // Only whole numbers parse: "42" gives 42, while "4.2" or a value past the
                        // int range throws and the catch returns null.
                        result = Integer.parseInt(value);
                        break;
                    case DECIMAL:
                        result = new BigDecimal(value);
                        break;
                    default:
                        result = value;
                }
            }
        }
        catch (Exception ignore)
        {
            // Parse errors and runtime errors, such as a null value reaching a parser, both end
            // here; the caller only sees null.
            logger.error("Can not convert value {} to {}", value, columnType);
            result = null;

        }
        return result;
    }

    @Override
    public String convertObjectToString(final Object value, final DataStoreColumnType columnType, final String option) throws ParseException
    {
        if (value == null)
        {
            return "";
        }

        String result;
        if (columnType == null)
        {
            result = value.toString();
        }
        else
        {
            switch (columnType)
            {
                case BOOLEAN:
                    result = String.valueOf(value);
                    break;
                case DATE:
                    if (StringUtils.isNotBlank(option))
                    {
                        // The cast throws ClassCastException if the value is not a Date, and
                        // nothing in this method catches it.
                        result = convertDateToString((Date) value, option);
                    }
                    else
                    {
                        result = convertDateToString((Date) value, "MM/dd/yyyy");
                    }
                    break;
                case TIMESTAMP:
                    if (StringUtils.isNotBlank(option))
                    {
                        result = convertDateToString((Date) value, option);
                    }
                    else
                    {
                        result = convertDateToString((Date) value, "MM/dd/yyyy hh:mm aaa");
                    }
                    break;
                case INTEGER:
                    result = String.valueOf(value);
                    break;
                case DECIMAL:
                    // toPlainString avoids exponent form: new BigDecimal("1E+3") is written as
                    // "1000", not "1E+3".
                    result = ((BigDecimal) value).toPlainString();
                    break;
                default:
                    result = value.toString();
            }

        }
        return result;
    }

    private Date convertStringToDate(String value, String dateTimeFormat) throws ParseException
    {
        // A new SimpleDateFormat per call means no instance is shared between threads, since that
        // class is not thread-safe.
        return new SimpleDateFormat(dateTimeFormat).parse(value);
    }

    private String convertDateToString(Date value, String dateFormat)
    {
        return new SimpleDateFormat(dateFormat).format(value);
    }

    private DataStoreColumnType getColumnTypeByAnswerTypeCode(final AnswerTypeEnum answerTypCode)
    {
        switch (answerTypCode)
        {
            case DATE:
                return DataStoreColumnType.DATE;
            case DATE_TIME:
                return DataStoreColumnType.TIMESTAMP;
            case NUMBER:
                return DataStoreColumnType.INTEGER;
            default:
                // Every answer type other than DATE, DATE_TIME and NUMBER is stored as TEXT;
                // NUMBER answers become INTEGER columns.
                return DataStoreColumnType.TEXT;
        }
    }

    private void initConvertersMap()
    {
        for (DataStoreColumnType columnType : DataStoreColumnType.values())
        {
            // Each converter gets this service, so its calls come back into convertStringToObject
            // and convertObjectToString with its own type.
            convertersMap.put(columnType, new DataStoreValueConverter(columnType, this));
        }
    }

}
