/*
 * Jackson binds the JSON "workbook" array to this list; it is stored and returned as given, so a
 * missing property leaves it null.
 */
package com.dorsadex.service.tableau.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class TableauWorkBooks {

    private final List<TableauWorkBook> workbooks;

    @JsonCreator
    public TableauWorkBooks(@JsonProperty("workbook") final List<TableauWorkBook> workbooks) {
        this.workbooks = workbooks;
    }

    public List<TableauWorkBook> getWorkbooks() {
        return workbooks;
    }

}
