/*
 * Mutable result holding one message and a set of cell ids. addId and setMessage both return this,
 * so a result is built by chaining calls in any order.
 */
package com.zallero.crowdcontrol.validator.task.composite.impl;

import com.zallero.requester.service.task.composite.IValidationResult;

import java.util.HashSet;
import java.util.Set;

public class ValidationResult implements IValidationResult {

	/**
	 * A HashSet drops duplicate ids and keeps no insertion order.
	 */
	private final Set<String> ids = new HashSet<String>();

	private String message;

	@Override
	public Set<String> getIds() {

		return ids;
	}

	@Override
	public String getMessage() {

		return message;
	}

	public ValidationResult addId(String id) {

		ids.add(id);

		return this;
	}

	public ValidationResult setMessage(String message) {

		this.message = message;

		return this;
	}
}
