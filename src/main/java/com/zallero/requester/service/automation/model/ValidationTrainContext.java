package com.zallero.requester.service.automation.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the outcome of the checks made before an automation training starts: the errors found and
 * the automation model version that is available for the run.
 */
public class ValidationTrainContext {

	/**
	 * Final and returned as is: callers add errors straight to this list, which stays empty until
	 * a check fails.
	 */
	private final List<String> errors = new ArrayList<>();
	private String automationModelVersion;

	public List<String> getErrors() {
		return errors;
	}

	public String getAutomationModelVersion() {
		return automationModelVersion;
	}

	public void setAutomationModelVersion(String automationModelVersion) {
		this.automationModelVersion = automationModelVersion;
	}
}
