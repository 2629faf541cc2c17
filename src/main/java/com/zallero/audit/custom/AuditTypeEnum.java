package com.zallero.audit.custom;

import com.zallero.dorsadex.utils.gson.GsonUtils;

import java.lang.reflect.Type;

/**
 * Kinds of audited entities.
 */
public enum AuditTypeEnum {
    BUSINESS_PROCESS,
    TASK,
    QUESTION,
    MACHINE_CONFIG,
    SECURE_ENTRY,
    USER_PASSWORD,
    INCONSISTENT_ASSIGNMENT;

    /**
     * @return the type the audited JSON content is read as: a map of its properties
     */
    public Type getJsonType() {
        // Every kind shares this type, so content of any kind reads as a map keyed by strings.
        return GsonUtils.TYPE_MAP_STRING_OBJECT;
    }
}
