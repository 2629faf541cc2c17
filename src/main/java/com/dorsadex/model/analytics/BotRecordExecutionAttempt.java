/*
 * Maps one row per attempt with JPA, keyed by a database-generated id. The HIT is stored as a
 * plain id, not as a relation. The full constructor sets everything but the id; the no-arg one is
 * for JPA.
 */
package com.dorsadex.model.analytics;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * One run of a bot record on a HIT: when it ran and whether it failed.
 */
@Entity
public class BotRecordExecutionAttempt {

    /**
     * Filled by the database on insert; null on a new object until it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A bare number, not a mapped association, so loading an attempt never loads the HIT; 0 when
     * built with the no-arg constructor.
     */
    private long hitId;

    private boolean failed;

    /**
     * The full constructor takes both times as given and does not check that start precedes end.
     */
    private Date startDate;

    private Date endDate;

    public long getHitId() {
        return hitId;
    }

    public void setHitId(long hitId) {
        this.hitId = hitId;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * JPA needs this to create instances when it loads rows.
     */
    public BotRecordExecutionAttempt() {
    }

    /**
     * Leaves id null for the database to assign.
     */
    public BotRecordExecutionAttempt(long hitId, boolean failed, Date startDate, Date endDate) {
        this.hitId = hitId;
        this.failed = failed;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
