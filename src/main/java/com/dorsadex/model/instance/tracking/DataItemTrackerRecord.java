/*
 * Maps one row per data item submission recorded against a DataItemTracker. Both associations load
 * lazily. The two-argument constructor stamps the creation time; the no-arg constructor, meant for
 * JPA, leaves it null.
 */
package com.dorsadex.model.instance.tracking;

import com.zallero.model.HitSubmissionDataItem;

import java.util.Date;

import javax.persistence.FetchType;
import javax.persistence.ManyToOne;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A submission of a tracked data item.
 */
@Entity
public class DataItemTrackerRecord {

    /**
     * Assigned by the database identity column on insert; null until then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Lazy: reading a record does not fetch its tracker until the tracker is first accessed, which
     * needs an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private DataItemTracker tracker;

    /**
     * Lazy in the same way as tracker.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private HitSubmissionDataItem dataItem;

    /**
     * Holds the time this object was built, not the time it was persisted.
     */
    private Date created;

    public DataItemTracker getTracker() {
        return tracker;
    }

    public void setTracker(DataItemTracker tracker) {
        this.tracker = tracker;
    }

    public HitSubmissionDataItem getDataItem() {
        return dataItem;
    }

    public void setDataItem(HitSubmissionDataItem dataItem) {
        this.dataItem = dataItem;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    /**
     * Used by JPA when loading; created stays null here.
     */
    public DataItemTrackerRecord() {
    }

    public DataItemTrackerRecord(DataItemTracker tracker, HitSubmissionDataItem dataItem) {
        this.tracker = tracker;
        this.dataItem = dataItem;
        // Uses the JVM clock at construction.
        this.created = new Date();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
