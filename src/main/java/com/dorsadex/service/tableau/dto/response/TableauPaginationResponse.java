/*
 * Immutable page descriptor that Jackson builds through the annotated constructor from pageNumber,
 * pageSize and totalAvailable. The same three boxed fields drive value equality and hashing, and
 * any of them may be null when the JSON omits it.
 */
package com.dorsadex.service.tableau.dto.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TableauPaginationResponse {

    private final Integer pageNumber;
    private final Integer pageSize;
    private final Integer totalAvailable;

    /**
     * Jackson maps each named JSON property to the matching parameter; a missing property arrives
     * as null rather than zero.
     */
    @JsonCreator
    public TableauPaginationResponse(@JsonProperty("pageNumber") final Integer pageNumber,
                                     @JsonProperty("pageSize") final Integer pageSize,
                                     @JsonProperty("totalAvailable") final Integer totalAvailable) {
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        this.totalAvailable = totalAvailable;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public Integer getTotalAvailable() {
        return totalAvailable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TableauPaginationResponse that = (TableauPaginationResponse) o;

        // Compares all three fields by value, and two null values count as equal; a subclass
        // instance never equals this class because getClass is compared first.
        return new EqualsBuilder()
                .append(pageNumber, that.pageNumber)
                .append(pageSize, that.pageSize)
                .append(totalAvailable, that.totalAvailable)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so equal objects hash alike; 17 and 37 are the
        // builder's odd seed and multiplier.
        return new HashCodeBuilder(17, 37)
                .append(pageNumber)
                .append(pageSize)
                .append(totalAvailable)
                .toHashCode();
    }
}
