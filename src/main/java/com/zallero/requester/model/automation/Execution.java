package com.zallero.requester.model.automation;

import java.util.Date;

/**
 * One execution of an AutoML experiment group.
 */
public class Execution {

    /**
     * Null until set; the mutable Date is returned as the same reference.
     */
    private Date date;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
