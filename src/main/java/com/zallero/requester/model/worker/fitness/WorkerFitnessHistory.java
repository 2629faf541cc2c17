package com.zallero.requester.model.worker.fitness;

import com.zallero.requester.model.AwsHit;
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
 * One worker fitness check of a HIT: whether the target accuracy was reached, the decision the rule took, and the
 * results for each assignment. Each check of the same HIT is a new iteration.
 */
@Entity
public class WorkerFitnessHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	private AwsHit hit;

	/**
	 * Primitive, so a record stored without a result reads false.
	 */
	private boolean aqlReached;

	/**
	 * Primitive double: an unset target reads as 0.0, not null.
	 */
	private double targetAql;

	/**
	 * Each check of the same HIT is stored as a new row, and this number tells those rows apart.
	 */
	private int iteration;

	private String ruleDecision;

	/**
	 * An inverse side: each assignment must have its workerFitnessHistory set, or the link is not
	 * saved. Cascade ALL saves assignments with this history.
	 */
	@OneToMany(mappedBy = "workerFitnessHistory", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	private List<WorkerFitnessHistoryAssignment> assignments = new ArrayList<>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setHit(AwsHit hit) {
		this.hit = hit;
	}

	public void setAqlReached(boolean aqlReached) {
		this.aqlReached = aqlReached;
	}

	public void setTargetAql(double targetAql) {
		this.targetAql = targetAql;
	}

	public void setIteration(int iteration) {
		this.iteration = iteration;
	}

	public String getRuleDecision() {
		return ruleDecision;
	}

	public void setRuleDecision(String ruleDecision) {
		this.ruleDecision = ruleDecision;
	}

	public List<WorkerFitnessHistoryAssignment> getAssignments() {
		return assignments;
	}
}
