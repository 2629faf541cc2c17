/*
 * Holds one worker's assignment statistics: HIT, approved and rejected counts, assignment ids,
 * bonus, accuracy and a bonus flag.
 */
package com.zallero.objective.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StatisticsAssignmentContext implements Serializable {

    /**
     * Fixed so that serialized instances stay compatible while the field set is unchanged.
     */
    private static final long serialVersionUID = 3847094613845129121L;
	
	public StatisticsAssignmentContext() {
	}
	
	private String workerId;
	/**
	 * The counts and bonus start at zero and the id list starts empty, so a new instance can be
	 * added to without null checks.
	 */
	private Long countHit = 0L;
	private Long countApproved = 0L;
	private Long countRejected = 0L;
	private List<String> assignmentIds = new ArrayList<String>();
	private Double bonus = 0.0;
	/**
	 * Stays null until set, unlike the zero defaults above, so callers must handle a missing
	 * accuracy.
	 */
	private Double accuracy;
	private boolean allAssignGiveBonus;
	
	public String getWorkerId() {
		return workerId;
	}
	public void setWorkerId(String workerId) {
		this.workerId = workerId;
	}
	public Long getCountHit() {
		return countHit;
	}
	public void setCountHit(Long countHit) {
		this.countHit = countHit;
	}
	public Long getCountApproved() {
		return countApproved;
	}
	public void setCountApproved(Long countApproved) {
		this.countApproved = countApproved;
	}
	public Long getCountRejected() {
		return countRejected;
	}
	public void setCountRejected(Long countRejected) {
		this.countRejected = countRejected;
	}
	/**
	 * Returns the stored list itself, so a caller's changes to it change this object.
	 */
	public List<String> getAssignmentIds() {
		return assignmentIds;
	}
	public void setAssignmentIds(List<String> assignmentIds) {
		this.assignmentIds = assignmentIds;
	}
	public Double getBonus() {
		return bonus;
	}
	public void setBonus(Double bonus) {
		this.bonus = bonus;
	}
	public Double getAccuracy() {
		return accuracy;
	}
	public void setAccuracy(Double accuracy) {
		this.accuracy = accuracy;
	}

    public boolean isAllAssignGiveBonus() {
        return allAssignGiveBonus;
    }

    public void setAllAssignGiveBonus(boolean value) {
        this.allAssignGiveBonus = value;
    }
}
