/*
 * Collects warning texts in the order added; merge builds a new result from several, leaving the
 * inputs unchanged.
 */
package com.dorsadex.service.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The warnings found checking the steps of a business process.
 */
public class ProcessStepValidationResult {

	private final List<String> warnings = new ArrayList<>();

	public static ProcessStepValidationResult merge(ProcessStepValidationResult... results) {
		ProcessStepValidationResult merged = new ProcessStepValidationResult();
		for (ProcessStepValidationResult result : results) {
			// Null results are skipped; with no arguments the merged result has no warnings.
			if (result != null) {
				merged.warnings.addAll(result.warnings);
			}
		}
		return merged;
	}

	public void addWarning(String warning) {
		warnings.add(warning);
	}

	public List<String> getWarnings() {
		// A read-only view, so callers see later additions but can add only through addWarning.
		return Collections.unmodifiableList(warnings);
	}

	public boolean hasWarnings() {
		return !warnings.isEmpty();
	}
}
