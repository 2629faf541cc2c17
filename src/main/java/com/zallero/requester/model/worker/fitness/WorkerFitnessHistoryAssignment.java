/*
 * JPA entity that links one worker fitness history to one AWS HIT assignment and owns the answers
 * recorded for that assignment. Both links are lazy many-to-one references. The answers list is
 * the inverse side of a relation owned by the "assignment" field of WorkerFitnessHistoryAnswer, so
 * an answer added only to getAnswers() gets no foreign key; the answer must also point back to
 * this assignment.
 */
package com.zallero.requester.model.worker.fitness;

import com.zallero.requester.model.AwsHitAssignment;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

/**
 * The results of one assignment in a worker fitness check.
 */
@Entity
public class WorkerFitnessHistoryAssignment implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * With identity generation the database assigns the id on insert, so the id stays null until
	 * the entity is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	private WorkerFitnessHistory workerFitnessHistory;

	@ManyToOne(fetch = FetchType.LAZY)
	private AwsHitAssignment assignment;

	/**
	 * CascadeType.ALL carries persist, merge and remove through to the answers, so saving or
	 * deleting this assignment saves or deletes its answers with it.
	 */
	@OneToMany(mappedBy = "assignment", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	private List<WorkerFitnessHistoryAnswer> answers = new ArrayList<>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setWorkerFitnessHistory(WorkerFitnessHistory workerFitnessHistory) {
		this.workerFitnessHistory = workerFitnessHistory;
	}

	public void setAssignment(AwsHitAssignment assignment) {
		this.assignment = assignment;
	}

	public List<WorkerFitnessHistoryAnswer> getAnswers() {
		return answers;
	}
}
