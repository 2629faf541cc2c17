/*
 * Holds one accuracy estimate for an answer: a count of additional assignments, the predicted
 * accuracy that FieldAnswerResult and WorkerFitnessInfo compare with the target AQL, and a
 * message.
 */
package com.zallero.objective.model.worker.fitness;

public class AceResult {

	private int additionalAssignemnts;

	private double predictedAccuracy;

	private String message;

	public int getAdditionalAssignemnts() {
		return this.additionalAssignemnts;
	}

	public void setAdditionalAssignemnts(int additionalAssignemnts) {
		this.additionalAssignemnts = additionalAssignemnts;
	}

	public double getPredictedAccuracy() {
		return this.predictedAccuracy;
	}

	public void setPredictedAccuracy(double predictedAccuracy) {
		this.predictedAccuracy = predictedAccuracy;
	}

	public String getMessage() {
		return this.message;
	}

	public void setMessage(String message) {
		this.message = message;
	};

	@Override
	public String toString() {
		// Leaves additionalAssignemnts out of the text.
		return "AceResult [predictedAccuracy=" + predictedAccuracy
				+ ", message=" + message + "]";
	}

}
