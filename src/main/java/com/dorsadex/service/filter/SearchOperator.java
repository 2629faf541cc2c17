/*
 * Serializable bean describing one search option: an id and label for display, separate column
 * names for searching and for display, a class name string, the filter item type, and a flag for
 * hiding it in the express product.
 */
package com.dorsadex.service.filter;

import com.zallero.account.model.enums.FilterItemTypeEnum;

import java.io.Serializable;

public class SearchOperator implements Serializable {
    /**
     * Fixed so serialized instances stay readable after compatible edits; changing it breaks
     * deserialization of previously stored objects.
     */
    private static final long serialVersionUID = 8605626671165345929L;
    private String id;
    private String searchColumnName;
    private String displayColumnName;
    private String clazz;
    private FilterItemTypeEnum filterItemTypeEnum;
    private String label;
    private boolean hiddenInExpress;

    public SearchOperator() {
    }

    /**
     * Sets only id and label; the column names, clazz and item type stay null and hiddenInExpress
     * stays false until set.
     */
    public SearchOperator(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayColumnName() {
        return displayColumnName;
    }

    public void setDisplayColumnName(String displayColumnName) {
        this.displayColumnName = displayColumnName;
    }

    public String getSearchColumnName() {
        return searchColumnName;
    }

    public void setSearchColumnName(String searchColumnName) {
        this.searchColumnName = searchColumnName;
    }

    public FilterItemTypeEnum getFilterItemTypeEnum() {
        return filterItemTypeEnum;
    }

    public void setFilterItemTypeEnum(FilterItemTypeEnum filterItemTypeEnum) {
        this.filterItemTypeEnum = filterItemTypeEnum;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public boolean isHiddenInExpress() {
        return hiddenInExpress;
    }

    public void setHiddenInExpress(boolean hiddenInExpress) {
        this.hiddenInExpress = hiddenInExpress;
    }

    @Override
    public String toString() {
        // Lists every field except hiddenInExpress, so two operators differing only in that flag
        // print identically.
        return "SearchOperator [id=" + id + ", searchColumnName=" + searchColumnName + ", displayColumnName="
                + displayColumnName + ", clazz=" + clazz + ", filterItemTypeEnum="
                + filterItemTypeEnum + ", label=" + label + "]";
    }
}
