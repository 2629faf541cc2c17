/*
 * Two constants naming kinds of automation training.
 */
package com.zallero.requester.model.automation;

public enum AutomationTrainingType {
    HPO,
    SEARCH_ENGINE_2_0
}
