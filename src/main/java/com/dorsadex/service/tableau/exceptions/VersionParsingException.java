/*
 * TableauException subtype that passes either a Throwable cause or a message to its parent.
 */
package com.dorsadex.service.tableau.exceptions;

public class VersionParsingException extends TableauException {
    public VersionParsingException(final Throwable e) {
        super(e);
    }

    public VersionParsingException(final String s) {
        super(s);
    }
}
