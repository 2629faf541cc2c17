package com.zallero.requester.expr;

import java.io.Serializable;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Holds one parsed availability entry: an inclusive hour range, the days it applies to, and an
 * optional time zone set after construction, all read by the parser's match when testing a
 * calendar.
 */
public class ExpressionData implements Serializable {

    private static final long serialVersionUID = 1908130740619206353L;

    private int startHour;
    private int endHour;
    private List<DayEnum> days;
    private TimeZone timeZone;

    public ExpressionData(int startHour, int endHour, List<DayEnum> days) {
        this.startHour = startHour;
        this.endHour = endHour;
        this.days = days;
    }

    /**
     * Compares the given number with each day's id; the parser passes in Calendar.DAY_OF_WEEK. A
     * null or empty day list never matches.
     */
    public boolean dayMatch(int id) {
        if (getDays() == null || getDays().isEmpty()) {
            return false;
        }
        for (DayEnum day : days) {
            if (day.getId() == id) {
                return true;
            }
        }
        return false;
    }


    public int getStartHour() {
        return startHour;
    }

    public int getEndHour() {
        return endHour;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public List<DayEnum> getDays() {
        return days;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
