/*
 * Serializable pair of a qualification name and a worker's score in it, held in the list of
 * BaseWorkerStatistics; the boxed score stays null until set.
 */
package com.zallero.requester.model.workers;

import java.io.Serializable;

/**
 * Score of a worker in one qualification.
 */
public class WorkerQualificationStatistics implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private Integer score;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getScore() {
		return score;
	}

	public void setScore(Integer score) {
		this.score = score;
	}
}
