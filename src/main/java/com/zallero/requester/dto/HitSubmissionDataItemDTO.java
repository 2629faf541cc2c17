package com.zallero.requester.dto;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A data item of a run with its values by column name.
 */
public class HitSubmissionDataItemDTO {

    private Long id;
    /**
     * LinkedHashMap keeps the values in the order they were put; setData replaces it with the
     * caller's map and its order.
     */
    private Map<String, Object> data = new LinkedHashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
