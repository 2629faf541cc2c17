package com.dorsadex.controltower.automl.api.model;

/**
 * The score a hyper-parameter search optimizes; the names match the stored training metrics.
 */
public enum AutomlTrainingMetric {
	/**
	 * Sent by constant name, so renaming a constant changes the wire value.
	 */
	PRECISION, RECALL, F1
}
