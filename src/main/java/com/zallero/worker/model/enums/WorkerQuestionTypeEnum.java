/*
 * An enum with no constants, so null is its only value.
 */
package com.zallero.worker.model.enums;

public enum WorkerQuestionTypeEnum {
}
