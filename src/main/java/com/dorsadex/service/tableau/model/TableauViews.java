/*
 * Jackson fills the list from the JSON "view" property; it is stored and returned as given, so it
 * may be null or empty.
 */
package com.dorsadex.service.tableau.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class TableauViews {

    private final List<TableauView> views;

    @JsonCreator
    public TableauViews(@JsonProperty("view") final List<TableauView> views) {
        this.views = views;
    }

    public List<TableauView> getViews() {
        return views;
    }

}
