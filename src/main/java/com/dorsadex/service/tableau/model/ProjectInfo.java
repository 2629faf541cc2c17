/*
 * A Jackson-bound holder for a project's id and name; JSON properties other than these are ignored
 * when reading, and two instances are equal when both fields are equal, nulls included.
 */
package com.dorsadex.service.tableau.model;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The Tableau project a workbook belongs to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectInfo {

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
        // The getClass test makes an instance of a subclass never equal to this one.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ProjectInfo that = (ProjectInfo) o;
        return Objects.equals(id, that.id)
                && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
