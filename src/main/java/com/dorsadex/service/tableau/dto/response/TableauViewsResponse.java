/*
 * Jackson reads the JSON "views" object into a TableauViews wrapper, and the getter substitutes a
 * wrapper around an empty list when that property was absent or null, so callers can iterate
 * without a null check.
 */
package com.dorsadex.service.tableau.dto.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsadex.service.tableau.model.TableauViews;

import java.util.Collections;

public class TableauViewsResponse {

    private final TableauViews tableauViews;

    @JsonCreator
    public TableauViewsResponse(@JsonProperty("views") final TableauViews tableauViews) {
        this.tableauViews = tableauViews;
    }

    public TableauViews getTableauViews() {
        return tableauViews != null ? tableauViews : new TableauViews(Collections.emptyList());
    }

}
