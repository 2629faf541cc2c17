/*
 * JPA entity counting retractions for one worker in one run: rounds retracted, tasks retracted,
 * and the ids of retracted assignments. The counters start null and the increment methods treat
 * null as zero, so the first call stores 1. addRetractedAssignment updates the id set and the task
 * counter together.
 */
package com.zallero.requester.model;

import com.zallero.worker.model.Worker;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * Retraction statistics of a worker in a run.
 */
@Entity
public class RunWorkerStatistics implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	private Run run;

	/**
	 * Stored as an element collection. Because it is a Set, a repeated id is kept only once.
	 */
	@ElementCollection
	private Set<String> lastRetractedAssignments = new HashSet<>();

	@ManyToOne(fetch = FetchType.LAZY)
	private Worker worker;

	/**
	 * Null until the first increment or an explicit set.
	 */
	private Integer roundsRetracted;

	private Integer tasksRetracted;

	public RunWorkerStatistics() {
	}

	/**
	 * Both counters stay null and the id set starts empty.
	 */
	public RunWorkerStatistics(Run run, Worker worker) {
		this.run = run;
		this.worker = worker;
	}

	/**
	 * null becomes 1, 3 becomes 4.
	 */
	public void increaseRoundsRetracted() {
		roundsRetracted = roundsRetracted == null ? 1 : roundsRetracted + 1;
	}

	/**
	 * Counts a task even when the id is already in the set: adding "a" twice leaves one id and
	 * tasksRetracted at 2.
	 */
	public void addRetractedAssignment(String assignmentId) {
		lastRetractedAssignments.add(assignmentId);
		tasksRetracted = tasksRetracted == null ? 1 : tasksRetracted + 1;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Run getRun() {
		return run;
	}

	public void setRun(Run run) {
		this.run = run;
	}

	public Set<String> getLastRetractedAssignments() {
		return lastRetractedAssignments;
	}

	public void setLastRetractedAssignments(Set<String> lastRetractedAssignments) {
		this.lastRetractedAssignments = lastRetractedAssignments;
	}

	public Worker getWorker() {
		return worker;
	}

	public void setWorker(Worker worker) {
		this.worker = worker;
	}

	public Integer getRoundsRetracted() {
		return roundsRetracted;
	}

	public void setRoundsRetracted(Integer roundsRetracted) {
		this.roundsRetracted = roundsRetracted;
	}

	public Integer getTasksRetracted() {
		return tasksRetracted;
	}

	public void setTasksRetracted(Integer tasksRetracted) {
		this.tasksRetracted = tasksRetracted;
	}
}
