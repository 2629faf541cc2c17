package com.zallero.account.model.enums;

/**
 * Conditions of filter items. Every condition of the criteria builder has a constant of the same
 * name here; period, a time range relative to now, exists only for filter items.
 */
public enum FilterItemConditions {
    /**
     * Names must match the criteria builder's conditions, so rename both together.
     */
    eq,
    ne,
    gt,
    ge,
    lt,
    le,
    like,
    contains,
    in,
    notIn,
    between,
    notBetween,
    isNull,
    isNotNull,
    eqp,
    rawSql,
    period
}
