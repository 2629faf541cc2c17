/*
 * Jackson fills id, name and content URL from the REST response and skips other properties;
 * workBookName is set afterwards through its setter. All four fields take part in equals and
 * hashCode.
 */
package com.dorsadex.service.tableau.model;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A view (sheet or dashboard) of a Tableau workbook; the workbook name is set after loading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TableauView {

    private String id;

    private String name;

    private String contentUrl;

    private String workBookName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getWorkBookName() {
        return workBookName;
    }

    /**
     * Changing the workbook name changes the hash, so set it before the view goes into a
     * hash-based set or becomes a map key; otherwise the entry can no longer be found.
     */
    public void setWorkBookName(String workBookName) {
        this.workBookName = workBookName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Two views with one id but different workbook names are not equal.
        TableauView that = (TableauView) o;
        return Objects.equals(id, that.id)
                && Objects.equals(name, that.name)
                && Objects.equals(contentUrl, that.contentUrl)
                && Objects.equals(workBookName, that.workBookName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, contentUrl, workBookName);
    }
}
