package com.zallero.requester.export.xml.model;

/**
 * An exported object identified across instances by its UUID.
 */
public interface WithUuid {

    /**
     * Two objects with the same UUID are taken as the same object.
     */
    String getUuid();

    void setUuid(String uuid);
}
