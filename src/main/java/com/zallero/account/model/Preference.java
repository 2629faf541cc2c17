/*
 * Keeps one preference row with a set of value columns. setValue fills one of them, chosen by the
 * Java type of the value, and sets the type marker. getValue reads back through that marker. Only
 * strings, integral numbers and booleans get a marker; doubles and dates leave it null and are
 * found by getValue's ordered scan instead.
 */
package com.zallero.account.model;

import com.zallero.account.model.enums.PreferenceTypeEnum;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A setting stored by key, global when it has no user id and else owned by that user. The value
 * sits in the column of its kind.
 */
@Entity
public class Preference {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The backquotes make Hibernate quote the column name, since KEY is a reserved word in common
     * SQL dialects such as MySQL's.
     */
    @Column(name = "`key`", nullable = false)
    private String key;

    private Long userId;

    @Enumerated(EnumType.STRING)
    private PreferenceTypeEnum type;

    /**
     * LONGTEXT lets long texts fit beyond the default varchar length, but it ties the schema to
     * databases that know that type.
     */
    @Column(columnDefinition = "LONGTEXT")
    private String stringValue;

    private Long longValue;

    private Boolean booleanValue;

    private Double doubleValue;

    private Date dateValue;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public PreferenceTypeEnum getType() {
        return type;
    }

    public void setType(PreferenceTypeEnum type) {
        this.type = type;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public Long getLongValue() {
        return longValue;
    }

    public void setLongValue(Long longValue) {
        this.longValue = longValue;
    }

    public Boolean getBooleanValue() {
        return booleanValue;
    }

    public void setBooleanValue(Boolean booleanValue) {
        this.booleanValue = booleanValue;
    }

    public Double getDoubleValue() {
        return doubleValue;
    }

    public void setDoubleValue(Double doubleValue) {
        this.doubleValue = doubleValue;
    }

    public Date getDateValue() {
        return dateValue;
    }

    public void setDateValue(Date dateValue) {
        this.dateValue = dateValue;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return the value of the preference's type, or when no type is set the first value present
     */
    public Object getValue() {
        // With a marker, that column is returned even when it is null. A constant added later
        // without a case here falls through to the scan.
        if (type != null) {
            switch (type) {
                case STRING:
                    return stringValue;
                case LONG:
                    return longValue;
                case BOOLEAN:
                    return booleanValue;
                default:
                    break;
            }
        }
        // First non-null wins, in the order string, long, boolean, double, date. For example,
        // after setValue(2.5) only doubleValue is set and the type is null, so 2.5 comes back from
        // this scan.
        if (stringValue != null) {
            return stringValue;
        }
        if (longValue != null) {
            return longValue;
        }
        if (booleanValue != null) {
            return booleanValue;
        }
        if (doubleValue != null) {
            return doubleValue;
        }
        return dateValue;
    }

    /**
     * Stores the value in the column of its kind and clears the others; integral numbers are kept
     * as long values, other numbers as double values, and any other object as its text.
     */
    public void setValue(Object value) {
        // Clearing every column first leaves at most one filled, so the scan can't return a stale
        // value of an earlier kind.
        stringValue = null;
        longValue = null;
        booleanValue = null;
        doubleValue = null;
        dateValue = null;
        // On null the type marker is kept as it was, and getValue then returns null either way.
        if (value == null) {
            return;
        }
        if (value instanceof Boolean) {
            booleanValue = (Boolean) value;
            type = PreferenceTypeEnum.BOOLEAN;
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            longValue = ((Number) value).longValue();
            type = PreferenceTypeEnum.LONG;
        } else if (value instanceof Number) {
            // Any other Number, such as Double or Float, is converted with doubleValue();
            // PreferenceTypeEnum has no constant for it, so the type is cleared.
            doubleValue = ((Number) value).doubleValue();
            type = null;
        } else if (value instanceof Date) {
            dateValue = (Date) value;
            type = null;
        } else {
            // Anything else is stored as its toString text, for example an enum constant, and it
            // reads back as a String.
            stringValue = value.toString();
            type = PreferenceTypeEnum.STRING;
        }
    }
}
