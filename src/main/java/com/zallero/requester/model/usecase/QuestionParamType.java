/*
 * Kinds of parameter a WorkSettingItem holds. They are stored by constant name in its type column.
 */
package com.zallero.requester.model.usecase;

public enum QuestionParamType {
    EXTERNAL_URL,
    QUALIFICATIONS,
    ADJUDICATION_RULE,
    QUALIFICATION_RULE
}
