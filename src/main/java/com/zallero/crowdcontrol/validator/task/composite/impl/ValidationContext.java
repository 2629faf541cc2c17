package com.zallero.crowdcontrol.validator.task.composite.impl;

import com.zallero.crowdcontrol.workflow.designer.model.IGraphModel;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.Run;

import java.util.Map;

/**
 * Entity class to keep necessary data for <code>IValidator</code>
 * implementation.
 */
public class ValidationContext {

	/**
	 * Fields are final, but the given maps are kept as passed, so changes made by the caller stay
	 * visible to validators.
	 */
	private final Run run;

	private final IGraphModel graphModel;

	/**
	 * {@link Map} with key task id and value {@link Campaign}.
	 */
	private final Map<String, Campaign> tasks;

	/**
	 * {@link Map} with key rule id and value {@link BusinessRule}.
	 */
	private final Map<String, BusinessRule> rules;

	/**
	 * Constructor.
	 * 
	 * @param run
	 *          run
	 * @param graphModel
	 *          graph model
	 * @param tasks
	 *          {@link Map} of task identifier and {@link Campaign}
	 * @param rules
	 *          {@link Map} of rule identifier and {@link BusinessRule}
	 */
	public ValidationContext(Run run, IGraphModel graphModel,
		Map<String, Campaign> tasks, Map<String, BusinessRule> rules) {

		// No null checks are made; validators call getGraphModel without guarding, so a graph
		// model is required.
		this.run = run;
		this.graphModel = graphModel;
		this.tasks = tasks;
		this.rules = rules;
	}

	/**
	 * @return the run
	 */
	public Run getRun() {

		return run;
	}

	/**
	 * @return the graphModel
	 */
	public IGraphModel getGraphModel() {

		return graphModel;
	}

	/**
	 * @return the tasks
	 */
	public Map<String, Campaign> getTasks() {

		return tasks;
	}

	/**
	 * @return the rules
	 */
	public Map<String, BusinessRule> getRules() {

		return rules;
	}
}
