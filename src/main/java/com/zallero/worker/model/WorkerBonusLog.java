/*
 * Persists one bonus record per row. The key comes from the database identity column on insert, so
 * it stays null until the row is saved. Only the worker is a real relation. The native worker id,
 * assignment id, run UUID and campaign id are plain values with no foreign key behind them. The
 * setters do no checks, and no field is filled in automatically.
 */
package com.zallero.worker.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A bonus paid to a worker for an assignment.
 */
@Entity
public class WorkerBonusLog {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Lazily loaded, so reading the worker after the persistence context is closed can fail. The
     * entity only holds the reference.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private Worker worker;

    private String nativeWorkerId;

    private String assignmentId;

    private String runUUID;

    private Long campaignId;

    /**
     * A Double wrapper, so the amount can be null. It has no sign or range check.
     */
    private Double bonus;

    private String reason;

    /**
     * Not set by the entity. The code creating the log has to supply it.
     */
    private Date creationDate;

    public Worker getWorker() {
        return worker;
    }

    public void setWorker(Worker worker) {
        this.worker = worker;
    }

    public String getNativeWorkerId() {
        return nativeWorkerId;
    }

    public void setNativeWorkerId(String nativeWorkerId) {
        this.nativeWorkerId = nativeWorkerId;
    }

    public String getAssignmentId() {
        return assignmentId;
    }

    public void setAssignmentId(String assignmentId) {
        this.assignmentId = assignmentId;
    }

    public String getRunUUID() {
        return runUUID;
    }

    public void setRunUUID(String runUUID) {
        this.runUUID = runUUID;
    }

    public Long getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(Long campaignId) {
        this.campaignId = campaignId;
    }

    public Double getBonus() {
        return bonus;
    }

    public void setBonus(Double bonus) {
        this.bonus = bonus;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
