/*
 * Workbook descriptor that Jackson builds from seven JSON properties, plus a view list that the
 * JSON does not fill and that callers grow afterwards through addTableauViews. The scalar and
 * reference fields are final and set once. The view list is the only changing state and is part of
 * equals and hashCode, so a workbook's equality and hash change as views are added.
 */
package com.dorsadex.service.tableau.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TableauWorkBook {

    private final String id;
    private final String name;
    private final String contentUrl;
    private final Boolean showTabs;
    private final Integer size;
    private final ProjectInfo project;
    private final TableauUser owner;
    /**
     * Not a constructor parameter; it always starts as an empty ArrayList and the getter hands out
     * that same list, so callers can also modify it directly.
     */
    private final List<TableauView> tableauViews;

    @JsonCreator
    public TableauWorkBook(@JsonProperty("id") final String id,
                           @JsonProperty("name") final String name,
                           @JsonProperty("contentUrl") final String contentUrl,
                           @JsonProperty("showTabs") final Boolean showTabs,
                           @JsonProperty("size") final Integer size,
                           @JsonProperty("project") final ProjectInfo project,
                           @JsonProperty("owner") final TableauUser owner) {
        this.id = id;
        this.name = name;
        this.contentUrl = contentUrl;
        this.showTabs = showTabs;
        this.size = size;
        this.project = project;
        this.owner = owner;
        // Created here rather than read from JSON so the list is never null and addTableauViews
        // can append without a check.
        this.tableauViews = new ArrayList<>();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public Boolean getShowTabs() {
        return showTabs;
    }

    public Integer getSize() {
        return size;
    }

    public ProjectInfo getProject() {
        return project;
    }

    public TableauUser getOwner() {
        return owner;
    }

    public List<TableauView> getTableauViews() {
        return tableauViews;
    }

    public void addTableauViews(final List<TableauView> tableauViews) {
        // Null or empty input is ignored; otherwise views are appended in order after those
        // already held, and duplicates are kept, e.g. adding [a] twice gives [a, a].
        if (CollectionUtils.isNotEmpty(tableauViews)) {
            this.tableauViews.addAll(tableauViews);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TableauWorkBook that = (TableauWorkBook) o;

        // Views are compared as ordered lists using each view's equals, so two workbooks holding
        // the same views in a different order are not equal.
        return new EqualsBuilder()
                .append(id, that.id)
                .append(name, that.name)
                .append(contentUrl, that.contentUrl)
                .append(showTabs, that.showTabs)
                .append(size, that.size)
                .append(project, that.project)
                .append(owner, that.owner)
                .append(tableauViews, that.tableauViews)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // The hash includes the view list, so add views before placing a workbook in a hash-based
        // set or using it as a map key.
        return new HashCodeBuilder(17, 37)
                .append(id)
                .append(name)
                .append(contentUrl)
                .append(showTabs)
                .append(size)
                .append(project)
                .append(owner)
                .append(tableauViews)
                .toHashCode();
    }
}
