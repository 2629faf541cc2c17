/*
 * Names of the model attributes that carry the minimum document count and minimum delta.
 */
package com.zallero.requester.service.automation.constant;

public class AutomationModelAttribute {

    private AutomationModelAttribute() {
    }

    public static final String MODEL_ATTR_MIN_DOCS = "minDocs";
    public static final String MODEL_ATTR_MIN_DELTA = "minDelta";
}
