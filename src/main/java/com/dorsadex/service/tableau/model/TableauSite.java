/*
 * Holds a site's id and content URL as read by Jackson, which skips any other JSON property;
 * equality and hash both use the two fields, so equal sites hash alike in sets and maps.
 */
package com.dorsadex.service.tableau.model;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The Tableau site a sign-in opened.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TableauSite {

    private String id;

    private String contentUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Objects.equals treats two null fields as equal, so two empty sites are equal.
        TableauSite that = (TableauSite) o;
        return Objects.equals(id, that.id)
                && Objects.equals(contentUrl, that.contentUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, contentUrl);
    }
}
