/*
 * A serializable pair of a worker's internal numeric id and its native id string. Neither field is
 * checked, and either may be null.
 */
package com.zallero.worker.model;

import java.io.Serializable;

/**
 * The ids of a worker.
 */
public class WorkerDTO implements Serializable {

    /**
     * Keeps the serialized form compatible while the field layout stays the same.
     */
    private static final long serialVersionUID = 1L;

    private Long workerId;

    private String nativeWorkerId;

    public Long getWorkerId() {
        return workerId;
    }

    public void setWorkerId(Long workerId) {
        this.workerId = workerId;
    }

    public String getNativeWorkerId() {
        return nativeWorkerId;
    }

    public void setNativeWorkerId(String nativeWorkerId) {
        this.nativeWorkerId = nativeWorkerId;
    }

    public WorkerDTO() {
    }

    public WorkerDTO(Long workerId, String nativeWorkerId) {
        this.workerId = workerId;
        this.nativeWorkerId = nativeWorkerId;
    }
}
