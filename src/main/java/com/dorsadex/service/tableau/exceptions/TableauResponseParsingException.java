/*
 * TableauException subtype built from either a message or a Throwable cause, each passed unchanged
 * to the parent.
 */
package com.dorsadex.service.tableau.exceptions;

public class TableauResponseParsingException extends TableauException {

    public TableauResponseParsingException(final String message) {
        super(message);
    }

    public TableauResponseParsingException(final Throwable exception) {
        super(exception);
    }

}
