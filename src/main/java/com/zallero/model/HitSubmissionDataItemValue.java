package com.zallero.model;

import java.io.Serializable;

/**
 * One named value of a data item. The values of an item are stored together as JSON.
 */
public class HitSubmissionDataItemValue implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These field names are the keys in the stored JSON; renaming one stops older rows from
     * filling it.
     */
    private String name;

    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gson fills instances of this class when the item's JSON is read.
     */
    public HitSubmissionDataItemValue() {
    }

    public HitSubmissionDataItemValue(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
