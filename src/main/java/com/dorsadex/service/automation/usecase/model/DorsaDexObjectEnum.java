/*
 * Names three kinds of object as constants whose ordinals follow their declaration order.
 */
package com.dorsadex.service.automation.usecase.model;

public enum DorsaDexObjectEnum {
    CATEGORY,
    BP_USE_CASE,
    TASK_USE_CASE;
}
