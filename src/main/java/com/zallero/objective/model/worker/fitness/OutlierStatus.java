/*
 * Outcome of the outlier check on an answer.
 */
package com.zallero.objective.model.worker.fitness;

public enum OutlierStatus {

	OUTLIER,
	
	NORMAL,
	
	UNKNOWN
	
}
