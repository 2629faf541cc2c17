/*
 * Names four template attribute kinds. Their declaration order fixes each ordinal.
 */
package com.zallero.appliance.model;

public enum TemplateAttributeType {
    DATA, PREV_DATA, ALL_PREVIOUS_ANSWERS, PREVIOUSLY_APPROVED_ANSWERS
}
