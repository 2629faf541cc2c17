/*
 * Identifies a bot worker by its native id.
 */
package com.zallero.crowdcontrol.webharvest;

import java.io.Serializable;

/**
 * Bot worker that writes a record result.
 */
public class WorkerDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String nativeWorkerId;

	/**
	 * Leaves the id null until it is set.
	 */
	public WorkerDto() {
	}

	/**
	 * MachineWorkerPool makes workers this way, with the prefix followed by a counter, so prefix
	 * "bot" and counter 3 give "bot3".
	 */
	public WorkerDto(String nativeWorkerId) {
		this.nativeWorkerId = nativeWorkerId;
	}

	public String getNativeWorkerId() {
		return nativeWorkerId;
	}

	public void setNativeWorkerId(String nativeWorkerId) {
		this.nativeWorkerId = nativeWorkerId;
	}
}
