/*
 * JPA entity of one filter condition, linked to its subgroup through a lazy many-to-one;
 * Filter.addFilterItem and Filter.addSubgroup set that link and add the item to the subgroup's
 * list, and clone gives an unlinked copy for Filter.clone.
 */
package com.zallero.account.model;

import com.zallero.account.model.enums.FilterItemConditions;
import com.zallero.account.model.enums.FilterItemTypeEnum;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * One condition of a filter: the property name, the kind of input, the class of the value, the
 * condition and the value as JSON.
 */
@Entity
public class FilterItem implements Cloneable {

    /**
     * Null until saved; clones never carry one.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Stored by constant name, so renaming a constant breaks saved rows while reordering does not.
     */
    @Enumerated(EnumType.STRING)
    private FilterItemTypeEnum type;

    private String clazz;

    @Enumerated(EnumType.STRING)
    private FilterItemConditions conditions;

    /**
     * LONGTEXT lets the JSON value outgrow a default string column when the schema is generated.
     */
    @Column(columnDefinition = "LONGTEXT")
    private String stringValue;

    /**
     * This side holds the foreign key; setSubgroup alone does not add the item to the subgroup's
     * list.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private FilterItemSubgroup subgroup;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FilterItemTypeEnum getType() {
        return type;
    }

    public void setType(FilterItemTypeEnum type) {
        this.type = type;
    }

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public FilterItemConditions getConditions() {
        return conditions;
    }

    public void setConditions(FilterItemConditions conditions) {
        this.conditions = conditions;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public FilterItemSubgroup getSubgroup() {
        return subgroup;
    }

    public void setSubgroup(FilterItemSubgroup subgroup) {
        this.subgroup = subgroup;
    }

    /**
     * JPA needs this no-argument constructor to build loaded rows.
     */
    public FilterItem() {
    }

    public FilterItem(String name, FilterItemTypeEnum type, String clazz, FilterItemConditions conditions, String stringValue) {
        this.name = name;
        this.type = type;
        this.clazz = clazz;
        this.conditions = conditions;
        this.stringValue = stringValue;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Copies the values without id and subgroup.
     */
    @Override
    public FilterItem clone() {
        // Strings and enums are immutable, so sharing them is enough; the caller must set the
        // subgroup of the copy.
        return new FilterItem(name, type, clazz, conditions, stringValue);
    }
}
