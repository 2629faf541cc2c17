/*
 * Parses and evaluates availability expressions: a string of ';'-separated entries, each written
 * as 'start-end|days|zone' with the zone optional, turned into ExpressionData objects. parse and
 * checkExpression both split the string and run each entry through parseExpression, which
 * validates the hour range, the day list and the time zone. parse keeps the valid entries and logs
 * the rest, while checkExpression collects only error messages. match and
 * getAvailabilityHoursPerDay build on parse, so they ignore malformed entries without reporting
 * them.
 */
package com.zallero.requester.expr;

import com.zallero.crowdcontrol.validator.ValidationException;
import com.zallero.mturk.date.DateTimeUtils;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Expression format:
 *  [start hour]-[end hour] | [day number 1],[day number n] | time-zone
 *  where day number are
 *      2 - Monday
 *      3 - Tuesday
 *      ......
 *      1 - Sunday
 */

@Service
public class AvailabilityExpressionParser implements IAvailabilityExpressionParser {

    private static final Logger logger = LoggerFactory.getLogger(AvailabilityExpressionParser.class);

    public static final String PIPE = "|";
    public static final String MINUS = "-";
    public static final String COMMA = ",";
    public static final String SEMICOLON = ";";
    private static final int TOTAL_AVAILABLE_DAY_HOURS = 24;
    private static final String UTC_TIME_FORMAT = "UTC";
    private static final String GMT_TIME_FORMAT = "GMT";

    /**
     * Returns true as soon as any parsed entry covers the calendar's hour and weekday, and false
     * when none does, for example when every entry is malformed. Hours are inclusive at both ends,
     * so '9-17' matches 17:59 but not 18:00. Because HOUR_OF_DAY runs from 0 to 23, an end hour of
     * 24 acts like 23.
     */
    @Override
    public boolean match(String expression, Calendar calendar) {
        List<ExpressionData> expressionDatas = parse(expression);
        for (ExpressionData data : expressionDatas) {
            TimeZone timeZone = data.getTimeZone();
            Calendar localCalendar = calendar;
            if (timeZone != null) {
                // Cloning leaves the caller's calendar in its own zone. setTimeZone only changes
                // how the same instant is read, so 15:00 UTC reads as hour 17 for a GMT+2 entry.
                // Entries without a zone read the calendar in the zone it already has.
                localCalendar = (Calendar) calendar.clone();
                localCalendar.setTimeZone(timeZone);
            }
            int currentHour = localCalendar.get(Calendar.HOUR_OF_DAY);
            // DAY_OF_WEEK gives 1 for Sunday through 7 for Saturday, the same numbering the
            // expression uses.
            int day = localCalendar.get(Calendar.DAY_OF_WEEK);
            if (currentHour < data.getStartHour() || currentHour > data.getEndHour() || !data.dayMatch(day)) {
                continue;
            }
            return true;
        }

        return false;
    }

    /**
     * Only the first valid entry counts, as end minus start plus one, so '9-17' gives 9 hours. If
     * no entry parses, the full 24 hours is returned.
     */
    @Override
    public int getAvailabilityHoursPerDay(String expression) {
        List<ExpressionData> expressionDatas = parse(expression);
        return expressionDatas.stream().findFirst()
                .map(data -> data.getEndHour() - data.getStartHour() + 1).orElse(TOTAL_AVAILABLE_DAY_HOURS);
    }

    @Override
    public List<ExpressionData> parse(String expression) {
        // Adjacent semicolons act as one separator, so empty entries between them are dropped
        // rather than reported.
        String[] subExpressions = StringUtils.split(expression, SEMICOLON);
        List<ExpressionData> result = new ArrayList<>();

        for (String subExpression : subExpressions) {
            try {
                ExpressionData parsedExpression = parseExpression(subExpression);
                result.add(parsedExpression);
            } catch (ValidationException e) {
                logger.error("Failed to parse expression '{}' ", subExpression, e);
            }
        }

        return result;
    }

    @Override
    public List<String> checkExpression(String expression) {
        String[] subExpressions = StringUtils.split(expression, SEMICOLON);
        List<String> errors = new ArrayList<>();
        int count = 0;

        for (String subExpression : subExpressions) {
            count++;
            try {
                parseExpression(subExpression);
            } catch (ValidationException e) {
                // The count starts at 1, and the 'Expression N: ' prefix is added only when there
                // is more than one entry.
                errors.add((subExpressions.length > 1 ? "Expression " + count + ": " : "") + e.getMessage());
            }
        }

        return errors;
    }

    private ExpressionData parseExpression(String expression) throws ValidationException {
        try {
            if (!StringUtils.isNotBlank(expression)) {
                throw new ValidationException("Expression is empty");
            }
            // The text is trimmed and then split on '|', and empty parts between adjacent pipes
            // are dropped. Two parts are hours and days, and a third is the time zone, so
            // '9-17|2,3,4,5,6|UTC+2' passes while '9-17' alone does not.
            String[] expressionParts = StringUtils.split(expression.trim(), PIPE);
            if (expressionParts.length != 2 && expressionParts.length != 3) {
                throw new ValidationException("Incorrect value format");
            }
            ExpressionData data = parseBaseExpressionParts(expressionParts);
            parseTimeZone(expressionParts, data);
            return data;
        } catch (Exception e) {
            logger.error("Failed to parse sub-expression {} ", expression, e);
            throw new ValidationException("Failed to parse expression");
        }
    }

    private void parseTimeZone(String[] expressionParts, ExpressionData data) throws ValidationException {
        if (expressionParts.length == 3) {
            String timeZoneString = expressionParts[2].trim();
            if (StringUtils.isNotBlank(timeZoneString)) {
                try {
                    String timeZoneValue = timeZoneString;
                    // An offset written with UTC, such as 'UTC+2', becomes 'GMT+2', the form Java
                    // accepts for custom offsets. A bare 'UTC' is left unchanged because it is
                    // already a known zone ID.
                    if (timeZoneString.startsWith(UTC_TIME_FORMAT) && !UTC_TIME_FORMAT.equals(timeZoneString)) {
                        timeZoneValue = timeZoneString.replace(UTC_TIME_FORMAT, GMT_TIME_FORMAT);
                    }
                    // The check comes first because TimeZone.getTimeZone does not reject unknown
                    // IDs; it falls back to GMT instead.
                    if (!DateTimeUtils.isValidTimeZone(timeZoneValue)) {
                        throw new ValidationException(String.format("Invalid TimeZone '%s'", timeZoneString));
                    }
                    TimeZone timeZone = TimeZone.getTimeZone(timeZoneValue);
                    data.setTimeZone(timeZone);
                } catch (Exception e) {
                    logger.warn("Failed to parse TimeZone {}", timeZoneString, e);
                    throw new ValidationException(String.format("Invalid TimeZone '%s'", timeZoneString));
                }
            }
        }
    }

    private ExpressionData parseBaseExpressionParts(String[] expressionParts) throws ValidationException {
        String hoursPart = expressionParts[0];
        String daysPart = expressionParts[1];

        if (StringUtils.isBlank(hoursPart) || StringUtils.isBlank(daysPart)) {
            throw new ValidationException("Start and End hour should not be empty");
        }

        // Guava's Splitter keeps empty pieces. So '9-' yields an empty end value, which parseDigit
        // rejects, and '9-10-11' yields three pieces and fails the length check.
        String[] hourValues = StreamSupport.stream(Splitter.on(MINUS).split(hoursPart).spliterator(), false).toArray(String[]::new);
        if (hourValues.length != 2) {
            throw new ValidationException("Incorrect start-end hour format");
        }
        int startHour = parseStartHour(hourValues[0]);
        // Hours must be between 0 and 24. A negative value cannot reach this check, because its
        // '-' is consumed by the split. An equal start and end is allowed and covers a single
        // hour.
        if (startHour > 24 || startHour < 0) {
            throw new ValidationException("Invalid start hour value");
        }
        int endHour = parseEndHour(hourValues[1]);
        if (endHour > 24 || endHour < 0) {
            throw new ValidationException("Invalid end hour value");
        }

        if (startHour > endHour) {
            throw new ValidationException("Start hour is greater than end hour");
        }

        List<DayEnum> days = parseDayPart(daysPart);

        if (days.isEmpty()) {
            throw new ValidationException("Days should not be empty");
        }

        return new ExpressionData(startHour, endHour, days);
    }

    private int parseEndHour(String value) throws ValidationException {
        return parseDigit(value, String.format("Failed to parse end hour '%s'", value));
    }

    private int parseStartHour(String value) throws ValidationException {
        return parseDigit(value, String.format("Failed to parse start hour '%s'", value));
    }

    /**
     * Accepts only a value that is all digits after trimming. Signs, inner spaces and decimals
     * fail with the message the caller supplies.
     */
    private int parseDigit(final String value, final String message) throws ValidationException {
        if (!StringUtils.isNotBlank(value) || !NumberUtils.isDigits(value.trim())) {
            throw new ValidationException(message);
        }
        return Integer.parseInt(value.trim());
    }


    private List<DayEnum> parseDayPart(String daysPart) throws ValidationException {
        // Empty items between commas are dropped by the split, so '2,,3' gives two days and ','
        // gives none, which the caller rejects as empty days. A blank item, or a null returned by
        // DayEnum.fromValue, fails the whole entry. Duplicate days are kept.
        String[] dayValues = StringUtils.split(daysPart, COMMA);
        List<DayEnum> days = new ArrayList<>();
        if (dayValues.length > 0) {
            for (String value : dayValues) {
                DayEnum day = null;
                if (StringUtils.isNotBlank(value)) {
                    day = DayEnum.fromValue(value.trim());
                }
                if (day == null) {
                    throw new ValidationException(String.format("Failed to parse day '%s'", value));
                }
                days.add(day);
            }
        }
        return days;
    }
}
