/*
 * TableauException subtype built from either a cause or a message.
 */
package com.dorsadex.service.tableau.exceptions;

public class ResponseException extends TableauException {
    public ResponseException(final Throwable e) {
        super(e);
    }

    public ResponseException(final String s) {
        super(s);
    }
}
