package com.zallero.requester.expr;

import java.util.Calendar;
import java.util.List;

public interface IAvailabilityExpressionParser {

    /**
     * Checks if expression is matched appropriate date-time
     * @param expression expression string
     * @param calendar reference date-time
     * @return boolean value. true if matched, false otherwise
     */
    boolean match(String expression, Calendar calendar);

    /**
     * Parses expression string. Each sub expression separated by ';' would be returned as separate object inside List.
     * @param expression expression string
     * @return parsed expression entries. Malformed expression entry would be skipped.
     */
    List<ExpressionData> parse(String expression);

    /**
     * Count allowed hours of availability of work per day based on payload (availability expression).
     * @param expression expression string
     * @return availability hours per day
     */
    int getAvailabilityHoursPerDay(String expression);

    /**
     * Checks each sub expression of the expression and collects error messages.
     * @param expression expression string
     * @return list of error messages if fail, empty list if success
     */
    List<String> checkExpression(String expression);
}
