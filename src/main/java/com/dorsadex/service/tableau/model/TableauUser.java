/*
 * Holds a user's id and name bound by Jackson, ignoring unknown JSON properties; equals and
 * hashCode cover both fields.
 */
package com.dorsadex.service.tableau.model;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A Tableau user as the REST API names it (the signed-in user or a workbook owner).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TableauUser {

    private String id;

    private String name;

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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Both fields must match: users with one id but different names are not equal.
        TableauUser that = (TableauUser) o;
        return Objects.equals(id, that.id)
                && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal users always have equal hashes.
        return Objects.hash(id, name);
    }
}
