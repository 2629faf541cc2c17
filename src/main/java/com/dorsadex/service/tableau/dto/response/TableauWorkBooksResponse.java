/*
 * Jackson binds the JSON "workbooks" and "pagination" objects through the annotated constructor;
 * the workbooks getter never returns null, while pagination is passed through as received and may
 * be null.
 */
package com.dorsadex.service.tableau.dto.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsadex.service.tableau.model.TableauWorkBooks;

import java.util.ArrayList;

public class TableauWorkBooksResponse {

    private final TableauWorkBooks tableauWorkBooks;
    private final TableauPaginationResponse pagination;

    @JsonCreator
    public TableauWorkBooksResponse(@JsonProperty("workbooks") final TableauWorkBooks tableauWorkBooks,
                                    @JsonProperty("pagination") final TableauPaginationResponse pagination) {
        this.tableauWorkBooks = tableauWorkBooks;
        this.pagination = pagination;
    }

    public TableauWorkBooks getTableauWorkBooks() {
        // When the field is null a new wrapper over an empty ArrayList is built on every call, so
        // anything added to it is not kept.
        return null != tableauWorkBooks ? tableauWorkBooks : new TableauWorkBooks(new ArrayList<>());
    }

    public TableauPaginationResponse getPagination() {
        return pagination;
    }

}
