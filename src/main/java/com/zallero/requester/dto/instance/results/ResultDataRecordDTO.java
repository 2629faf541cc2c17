package com.zallero.requester.dto.instance.results;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One record of result data: the submission and its values by header id.
 */
public class ResultDataRecordDTO {

    private String hitUUID;
    /**
     * Keeps values in insertion order; setData replaces the map with the caller's, with its order.
     */
    private Map<String, Object> data = new LinkedHashMap<>();

    public String getHitUUID() {
        return hitUUID;
    }

    public void setHitUUID(String hitUUID) {
        this.hitUUID = hitUUID;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
