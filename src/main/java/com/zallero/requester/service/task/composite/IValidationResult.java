/*
 * Result of a validation: the ids involved and a message.
 */
package com.zallero.requester.service.task.composite;

import java.util.Set;

public interface IValidationResult {
    Set<String> getIds();

    String getMessage();
}
