/*
 * Checked automation error that carries either a message pattern with an optional argument, or a
 * plain message with a cause.
 */
package com.zallero.requester.service.automation.exception;

public class AutomationException extends Exception {

    private String pattern;
    private String argument;

    public AutomationException(String pattern) {
        this.pattern = pattern;
    }

    public AutomationException(String pattern, String argument) {
        this.pattern = pattern;
        this.argument = argument;
    }

    /**
     * Only this constructor sets the exception message and cause, and it leaves pattern and
     * argument null; the other two constructors leave the message null.
     */
    public AutomationException(String message, Exception e) {
        super(message, e);
    }

    public String getPattern() {
        return pattern;
    }

    public String getArgument() {
        return argument;
    }
}
