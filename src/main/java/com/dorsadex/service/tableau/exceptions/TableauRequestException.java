/*
 * TableauException subtype whose constructors forward a cause, a message, or a message together
 * with its Exception cause.
 */
package com.dorsadex.service.tableau.exceptions;

public class TableauRequestException extends TableauException {

    public TableauRequestException(final Exception e) {
        super(e);
    }

    public TableauRequestException(final String s) {
        super(s);
    }

    public TableauRequestException(final String s, final Exception e) {
        super(s, e);
    }
}
