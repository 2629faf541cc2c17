/*
 * Holds what a record already went through: all answers and approved answers, each keyed by answer
 * code with a list of values, plus earlier runs. The fields are final, with no setters.
 */
package com.zallero.crowdcontrol.webharvest;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Answers and runs a record already went through, keyed by answer code.
 */
public class PreviousData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The final fields stop reassignment only. The maps and lists themselves stay as mutable as
	 * what the caller passed in.
	 */
	private final Map<String, List<String>> allAnswers;
	private final Map<String, List<String>> approvedAnswers;
	private final List<RunDto> runs;

	/**
	 * Stores the arguments without copying, so later changes by the caller show through the
	 * getters. Null arguments are kept as null.
	 */
	public PreviousData(Map<String, List<String>> allAnswers, Map<String, List<String>> approvedAnswers, List<RunDto> runs) {
		this.allAnswers = allAnswers;
		this.approvedAnswers = approvedAnswers;
		this.runs = runs;
	}

	public Map<String, List<String>> getAllAnswers() {
		return allAnswers;
	}

	public Map<String, List<String>> getApprovedAnswers() {
		return approvedAnswers;
	}

	public List<RunDto> getRuns() {
		return runs;
	}
}
