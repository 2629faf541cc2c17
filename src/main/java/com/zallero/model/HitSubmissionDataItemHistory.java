/*
 * Persists a snapshot of a data item's values as text, keyed by itemId, one row per snapshot with
 * a database-generated id. The data column is LONGTEXT so a whole item's values fit. This class
 * does not parse the text, and it links to the item only through the id.
 */
package com.zallero.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * The values of a data item as they were before it was changed.
 */
@Entity
public class HitSubmissionDataItemHistory {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long itemId;

    @Column(columnDefinition = "LONGTEXT")
    private String data;

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public HitSubmissionDataItemHistory() {
    }

    public HitSubmissionDataItemHistory(Long itemId, String data) {
        this.itemId = itemId;
        this.data = data;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
