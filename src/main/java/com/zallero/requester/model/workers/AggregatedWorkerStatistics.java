/*
 * Serializable holder of one worker's figures set beside those of the other workers: a task count,
 * response-time medians and a gold accuracy median, with answer counts next to them. It stores
 * only what callers set and computes nothing. All fields are primitives that default to 0, so a
 * median that was never set reads as 0 and cannot be told apart from a real zero.
 */
package com.zallero.requester.model.workers;

import java.io.Serializable;

/**
 * Statistics of a worker set against the other workers of the same run, for business rules.
 */
public class AggregatedWorkerStatistics implements Serializable {

	private static final long serialVersionUID = 1L;

	private int totalTaskCountExcludingCurrent;

	/**
	 * The worker's median and the other workers' median are both kept as long values, and the
	 * class converts neither, so a caller comparing them must fill both in the same unit.
	 */
	private long workerTaskResponseTimeMedian;

	private long otherWorkersTaskResponseTimeMedian;

	/**
	 * otherWorkersAnswerCount and otherWorkersGoldAnswerCount sit beside the two "other workers"
	 * medians but are set separately, and nothing checks them against those medians.
	 */
	private int otherWorkersAnswerCount;

	/**
	 * Kept as a double, so unlike the median times it holds fractions; it reads 0.0 when never
	 * set.
	 */
	private double otherWorkersGoldAccuracyMedian;

	private int otherWorkersGoldAnswerCount;

	public int getTotalTaskCountExcludingCurrent() {
		return totalTaskCountExcludingCurrent;
	}

	public void setTotalTaskCountExcludingCurrent(int totalTaskCountExcludingCurrent) {
		this.totalTaskCountExcludingCurrent = totalTaskCountExcludingCurrent;
	}

	public long getWorkerTaskResponseTimeMedian() {
		return workerTaskResponseTimeMedian;
	}

	public void setWorkerTaskResponseTimeMedian(long workerTaskResponseTimeMedian) {
		this.workerTaskResponseTimeMedian = workerTaskResponseTimeMedian;
	}

	public long getOtherWorkersTaskResponseTimeMedian() {
		return otherWorkersTaskResponseTimeMedian;
	}

	public void setOtherWorkersTaskResponseTimeMedian(long otherWorkersTaskResponseTimeMedian) {
		this.otherWorkersTaskResponseTimeMedian = otherWorkersTaskResponseTimeMedian;
	}

	public int getOtherWorkersAnswerCount() {
		return otherWorkersAnswerCount;
	}

	public void setOtherWorkersAnswerCount(int otherWorkersAnswerCount) {
		this.otherWorkersAnswerCount = otherWorkersAnswerCount;
	}

	public double getOtherWorkersGoldAccuracyMedian() {
		return otherWorkersGoldAccuracyMedian;
	}

	public void setOtherWorkersGoldAccuracyMedian(double otherWorkersGoldAccuracyMedian) {
		this.otherWorkersGoldAccuracyMedian = otherWorkersGoldAccuracyMedian;
	}

	public int getOtherWorkersGoldAnswerCount() {
		return otherWorkersGoldAnswerCount;
	}

	public void setOtherWorkersGoldAnswerCount(int otherWorkersGoldAnswerCount) {
		this.otherWorkersGoldAnswerCount = otherWorkersGoldAnswerCount;
	}
}
