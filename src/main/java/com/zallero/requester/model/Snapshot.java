/*
 * JPA entity extending FileBase with one flag recording whether the file was generated
 * automatically. isAutomaticallyGenerated and getAutomaticallyGenerated both read that flag.
 */
package com.zallero.requester.model;

import javax.persistence.Entity;

/**
 * A results file of a run.
 */
@Entity
public class Snapshot extends FileBase {

	private static final long serialVersionUID = 1L;

	private boolean automaticallyGenerated;

	public boolean isAutomaticallyGenerated() {
		return automaticallyGenerated;
	}

	public boolean getAutomaticallyGenerated() {
		return automaticallyGenerated;
	}

	public void setAutomaticallyGenerated(boolean automaticallyGenerated) {
		this.automaticallyGenerated = automaticallyGenerated;
	}
}
