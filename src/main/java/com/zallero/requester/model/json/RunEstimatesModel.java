package com.zallero.requester.model.json;

import com.zallero.requester.model.enums.GoldType;
import java.util.HashMap;
import java.util.Map;

/**
 * Estimates of a run as kept in JSON in its description: the record counts and gold mix the tasks are built from,
 * the time per block, the fee per task of each crowd, and the costs worked out from them.
 */
public class RunEstimatesModel {

	private int recordsNumber;

	private int goldRecordsNumber;

	private GoldType goldType;

	private int goldBlockSize;

	/**
	 * Boxed, unlike goldBlockSize, so it can be null when no percentage is set.
	 */
	private Integer goldPercentage;

	private int secondsPerBlockSize;

	private int estimateTime;

	/**
	 * One fee per crowd. getFeesPerTask returns this map itself, so callers fill it in place.
	 */
	private Map<Long, Double> feesPerTask = new HashMap<>();

	private double rewardPerRecord;

	private double minTotalFee;

	private double maxTotalFee;

	private double minTotalCost;

	private double maxTotalCost;

	private double estimatedRewardPerHour;

	public int getRecordsNumber() {
		return recordsNumber;
	}

	public void setRecordsNumber(int recordsNumber) {
		this.recordsNumber = recordsNumber;
	}

	public int getGoldRecordsNumber() {
		return goldRecordsNumber;
	}

	public GoldType getGoldType() {
		return goldType;
	}

	public int getGoldBlockSize() {
		return goldBlockSize;
	}

	public Integer getGoldPercentage() {
		return goldPercentage;
	}

	public int getSecondsPerBlockSize() {
		return secondsPerBlockSize;
	}

	public int getEstimateTime() {
		return estimateTime;
	}

	public void setEstimateTime(int estimateTime) {
		this.estimateTime = estimateTime;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<Long, Double> getFeesPerTask() {
		return feesPerTask;
	}

	public void setRewardPerRecord(double rewardPerRecord) {
		this.rewardPerRecord = rewardPerRecord;
	}

	public void setMinTotalFee(double minTotalFee) {
		this.minTotalFee = minTotalFee;
	}

	public void setMaxTotalFee(double maxTotalFee) {
		this.maxTotalFee = maxTotalFee;
	}

	public void setMinTotalCost(double minTotalCost) {
		this.minTotalCost = minTotalCost;
	}

	public void setMaxTotalCost(double maxTotalCost) {
		this.maxTotalCost = maxTotalCost;
	}

	public void setEstimatedRewardPerHour(double estimatedRewardPerHour) {
		this.estimatedRewardPerHour = estimatedRewardPerHour;
	}
}
