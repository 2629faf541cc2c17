/*
 * Persistent price paid for one assignment, keyed directly by the assignment id string.
 */
package com.zallero.requester.model;

import java.io.Serializable;
import java.math.BigDecimal;
import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * The price an assignment was paid at.
 */
@Entity
public class EndpointTaskAssignmentPrice implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Not generated: the caller supplies the assignment id, so storing a second price for the same
	 * assignment collides on the primary key.
	 */
	@Id
	private String assignmentId;

	private BigDecimal price;

	/**
	 * Required by JPA to build instances when loading rows.
	 */
	public EndpointTaskAssignmentPrice() {
	}

	public EndpointTaskAssignmentPrice(String assignmentId, BigDecimal price) {
		this.assignmentId = assignmentId;
		this.price = price;
	}

	public String getAssignmentId() {
		return assignmentId;
	}

	public void setAssignmentId(String assignmentId) {
		this.assignmentId = assignmentId;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}
}
