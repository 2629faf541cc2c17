/*
 * Jackson-bound wrapper for a repository index reply; unknown JSON fields are ignored and only the
 * data node is kept.
 */
package com.dorsadex.service.artifact.repo.nexus;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IndexResponse {

    private IndexNode data;

    public IndexNode getData() {
        return data;
    }

    public void setData(IndexNode data) {
        this.data = data;
    }
}
