/*
 * Action of an audit record, stored by constant name as text.
 */
package com.zallero.audit.custom;

public enum AuditActionEnum {
    VIEWED,
    UPDATED,
    DELETED
}
