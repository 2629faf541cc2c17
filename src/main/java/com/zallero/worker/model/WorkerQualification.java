/*
 * Records that a worker holds a qualification under a license, with a nullable score and where the
 * grant came from. The source type is stored by enum name. Status is never stored; isQualified and
 * isRejected derive it from the score. setWorkerAndLink keeps the worker's in-memory collection in
 * step with this side, which the plain setter does not do.
 */
package com.zallero.worker.model;

import com.zallero.account.model.License;
import com.zallero.requester.model.CustomQualification;
import com.zallero.worker.model.enums.WorkerQualificationSourceType;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A qualification granted to a worker, with its score, environment and where it came from.
 */
@Entity
public class WorkerQualification {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Lazy. The plain setter changes only this field and leaves the worker's qualification
     * collection alone.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private Worker worker;

    @ManyToOne(fetch = FetchType.LAZY)
    private CustomQualification qualification;

    @ManyToOne(fetch = FetchType.LAZY)
    private License license;

    /**
     * The qualification type id is kept as a separate string beside the lazy qualification
     * relation. Nothing here keeps the two consistent.
     */
    private String qualificationTypeId;

    private Boolean sandboxInd;

    /**
     * Nullable. Null is treated the same as a zero score by the status checks below.
     */
    private Integer score;

    /**
     * Neither timestamp is set automatically. Callers must fill both.
     */
    private Date creationTime;

    private Date modificationTime;

    @Enumerated(EnumType.STRING)
    private WorkerQualificationSourceType sourceType;

    private String sourceName;

    public Worker getWorker() {
        return worker;
    }

    public void setWorker(Worker worker) {
        this.worker = worker;
    }

    public CustomQualification getQualification() {
        return qualification;
    }

    public void setQualification(CustomQualification qualification) {
        this.qualification = qualification;
    }

    public License getLicense() {
        return license;
    }

    public void setLicense(License license) {
        this.license = license;
    }

    public String getQualificationTypeId() {
        return qualificationTypeId;
    }

    public void setQualificationTypeId(String qualificationTypeId) {
        this.qualificationTypeId = qualificationTypeId;
    }

    public Boolean getSandboxInd() {
        return sandboxInd;
    }

    public void setSandboxInd(Boolean sandboxInd) {
        this.sandboxInd = sandboxInd;
    }

    public Integer getScore() {
        return score;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public Date getModificationTime() {
        return modificationTime;
    }

    public void setModificationTime(Date modificationTime) {
        this.modificationTime = modificationTime;
    }

    public WorkerQualificationSourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(WorkerQualificationSourceType sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Sets the worker and adds this qualification to the worker's qualifications.
     */
    public void setWorkerAndLink(Worker worker) {
        // The field is assigned first, so a null worker just clears the reference.
        this.worker = worker;
        // contains relies on equals; no override is shown here, so it compares identity. Calling
        // again with the same worker adds nothing. A previous worker's collection is left
        // unchanged.
        if (worker != null && !worker.getWorkerQualifications().contains(this)) {
            worker.getWorkerQualifications().add(this);
        }
    }

    /**
     * @return whether the worker holds the qualification with a positive score
     */
    public boolean isQualified() {
        // null gives false, 0 gives false, -1 gives false, and 1 gives true. The null test must
        // come first, because unboxing a null Integer throws.
        return score != null && score > 0;
    }

    /**
     * @return whether the qualification was taken away: no score or none above zero
     */
    public boolean isRejected() {
        // The exact complement, so every score falls into exactly one of the two states.
        return !isQualified();
    }
}
