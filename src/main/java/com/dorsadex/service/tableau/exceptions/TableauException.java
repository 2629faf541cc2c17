/*
 * Checked exception that the other tableau exceptions extend; it is built from a cause, a message,
 * or both.
 */
package com.dorsadex.service.tableau.exceptions;

public class TableauException extends Exception {

    public TableauException(final Throwable e) {
        super(e);
    }

    public TableauException(final String s) {
        super(s);
    }

    public TableauException(final String s, final Exception e) {
        super(s, e);
    }
}
