/*
 * Unchecked exception carrying only a message, with no cause attached.
 */
package com.dorsadex.service.exception;

public class StatelessCompositeRuleProcessingException extends RuntimeException {

    public StatelessCompositeRuleProcessingException(final String message) {
        super(message);
    }

}
