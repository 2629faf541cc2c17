package com.zallero.requester.expr;

/**
 * Days of the week as numbered in availability expressions, the same numbers as {@link java.util.Calendar#DAY_OF_WEEK}
 * (1 - Sunday, 2 - Monday, ..., 7 - Saturday).
 */
public enum DayEnum {
    /**
     * These numbers must stay equal to the Calendar.DAY_OF_WEEK constants.
     */
    SUNDAY(1),
    MONDAY(2),
    TUESDAY(3),
    WEDNESDAY(4),
    THURSDAY(5),
    FRIDAY(6),
    SATURDAY(7);

    private final int id;

    DayEnum(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * @param value a day number, e.g. "2" for Monday
     * @return the day, or null when the value is not a day number
     */
    public static DayEnum fromValue(String value) {
        if (value == null) {
            return null;
        }
        // Surrounding spaces are ignored, so " 2 " gives MONDAY. "02" or "Monday" give null,
        // because only the bare digit matches.
        String trimmed = value.trim();
        for (DayEnum day : values()) {
            if (String.valueOf(day.id).equals(trimmed)) {
                return day;
            }
        }
        return null;
    }
}
