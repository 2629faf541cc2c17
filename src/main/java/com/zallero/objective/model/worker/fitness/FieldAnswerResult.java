/*
 * Records one answer to one field of one data item together with its outlier check and accuracy
 * estimate, and decides whether that answer meets a target AQL.
 */
package com.zallero.objective.model.worker.fitness;

public class FieldAnswerResult {

	/**
	 * field name
	 */
	private String code;

	private long dataItemId;

	private OutlierDetectionResult outlierDetectionResult;

	private AceResult aceResult;

	private String answerValue;

	public String getCode() {
		return code;
	}
	
	public long getDataItemId() {
		return dataItemId;
	}

	public void setDataItemId(long dataItemId) {
		this.dataItemId = dataItemId;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public OutlierDetectionResult getOutlierDetectionResult() {
		return outlierDetectionResult;
	}

	public void setOutlierDetectionResult(OutlierDetectionResult outlierDetetionResult) {
		this.outlierDetectionResult = outlierDetetionResult;
	}

	public AceResult getAceResult() {
		return aceResult;
	}

	public void setAceResult(AceResult aceResult) {
		this.aceResult = aceResult;
	}

	public String getAnswerValue() {
		return answerValue;
	}

	public void setAnswerValue(String answerValue) {
		this.answerValue = answerValue;
	}

	/**
	 * Joins item id and code with a colon, e.g. 42 and "color" give "42:color"; WorkerFitnessInfo
	 * groups answers under this key.
	 */
	public String getFullAnswerCode() {
		return dataItemId + ":" + code;
	}
	
	/**
	 * Both results must be set before calling; only NORMAL status passes, so UNKNOWN fails, and an
	 * accuracy equal to the target counts as reached, e.g. 0.9 against 0.9.
	 */
	public boolean isAqlReached(double targetAql) {
		return (outlierDetectionResult.getStatus() == OutlierStatus.NORMAL) 
				&& (aceResult.getPredictedAccuracy() >= targetAql);
	}

	@Override
	public String toString() {
		return "FieldAnswerResult [code=" + code + ", dataItemId=" + dataItemId + ", outlierDetectionResult=" + outlierDetectionResult + ", aceResult=" + aceResult
				+ ", answerValue=" + answerValue + "]";
	}


}
