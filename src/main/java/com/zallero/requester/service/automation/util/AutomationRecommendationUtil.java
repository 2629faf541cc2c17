/*
 * Turns a configuration's recommendation precision and recall into an F1 percentage. It then
 * grades that score LOW, MEDIUM or HIGN against the use case's quality threshold.
 */
package com.zallero.requester.service.automation.util;

import com.zallero.requester.model.automation.AutomationConfig;
import com.zallero.requester.model.automation.AutomationProbability;
import com.zallero.requester.service.automation.AutomationLevel;

public class AutomationRecommendationUtil {
	private AutomationRecommendationUtil(){}

	public static AutomationLevel calculateAutomationLevel(AutomationConfig automationConfig) {
		int f1Score = calculateF1Score(automationConfig);
		return calculateAutomationLevel(f1Score, automationConfig.getUseCase().getAutomationQualityThreshold());
	}

	/**
	 * A missing probability gives a score of 0, which grades as LOW for any threshold of 1 or
	 * more.
	 */
	private static int calculateF1Score(final AutomationConfig automationConfig) {
		final AutomationProbability automationProbability = automationConfig.getAutomationRecommendation().
				getAutomationProbability();
		if (automationProbability != null) {
			return calculateF1Score(automationProbability.getPrecision(), automationProbability.getRecall()).intValue();
		}
		return 0;
	}

	/**
	 * The medium boundary is half the threshold, rounded. With a threshold of 75 it is 38, so 37
	 * is LOW, 38 to 74 is MEDIUM, and 75 or above is HIGN.
	 */
	private static AutomationLevel calculateAutomationLevel(int f1Score, int threshold) {
		long mediumQuality = Math.round(threshold / 2.0);
		return f1Score < mediumQuality ?
				AutomationLevel.LOW :
				f1Score < threshold ? AutomationLevel.MEDIUM : AutomationLevel.HIGN;
	}

	// F1 score as a percentage
	private static Double calculateF1Score(Double precision, Double recall) {
		// Precision 0.8 and recall 0.6 give 2 * 0.48 / 1.4 * 100, about 68.57, which the caller's
		// intValue truncates to 68.
		return 2 * ((precision * recall) / (precision + recall)) * 100;
	}
}
