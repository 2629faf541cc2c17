/*
 * Jackson-mapped reply of the worker-fitness service. Unknown JSON fields are ignored, so extra
 * fields sent by the service do not fail parsing; success fills the result, failure the error code
 * and message.
 */
package com.zallero.dorsadex.worker.fitness;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zallero.objective.model.worker.fitness.WorkerFitnessInfo;

/**
 * The answer of the worker-fitness service: the computed fitness, or an error code and message.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OperationResult {

	private WorkerFitnessInfo result;

	private String errorCode;

	private String errorMessage;

	public WorkerFitnessInfo getResult() {
		return result;
	}

	public void setResult(WorkerFitnessInfo result) {
		this.result = result;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
