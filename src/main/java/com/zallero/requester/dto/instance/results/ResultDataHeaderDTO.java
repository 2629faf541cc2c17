package com.zallero.requester.dto.instance.results;

/**
 * A column of the result data: the key the records use and the title shown.
 */
public class ResultDataHeaderDTO {

    /**
     * The key to look up in each record's data map.
     */
    private String id;
    private String title;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
