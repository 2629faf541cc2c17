/*
 * JPA entity recording one status event for a data item in a HIT: when it happened, which item,
 * HIT, assignment and worker. The HIT and assignment are lazy many-to-one links, so reading them
 * needs an open session. The worker is stored only as its native id string. The run is transient
 * and holds whatever is set in memory.
 */
package com.zallero.model;

import com.zallero.model.enums.HitDataItemLogStatusEnum;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.Run;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

/**
 * What happened to a data item in a HIT: posted, accepted, submitted, returned, approved or
 * rejected, and when.
 */
@Entity
public class HitDataItemLog {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Date created;

    /**
     * Stored by enum name, so renaming a constant breaks reading existing rows, while reordering
     * constants is harmless.
     */
    @Enumerated(EnumType.STRING)
    private HitDataItemLogStatusEnum status;

    /**
     * A plain id column, not a mapped association.
     */
    private Long itemId;

    @ManyToOne(fetch = FetchType.LAZY)
    private AwsHit hit;

    @ManyToOne(fetch = FetchType.LAZY)
    private AwsHitAssignment assignment;

    private String workerNativeId;

    /**
     * Not persisted: it is null after loading until a caller sets it.
     */
    @Transient
    private Run run;

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public HitDataItemLogStatusEnum getStatus() {
        return status;
    }

    public void setStatus(HitDataItemLogStatusEnum status) {
        this.status = status;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public AwsHit getHit() {
        return hit;
    }

    public void setHit(AwsHit hit) {
        this.hit = hit;
    }

    public AwsHitAssignment getAssignment() {
        return assignment;
    }

    public void setAssignment(AwsHitAssignment assignment) {
        this.assignment = assignment;
    }

    public String getWorkerNativeId() {
        return workerNativeId;
    }

    public void setWorkerNativeId(String workerNativeId) {
        this.workerNativeId = workerNativeId;
    }

    public Run getRun() {
        return run;
    }

    public void setRun(Run run) {
        this.run = run;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
