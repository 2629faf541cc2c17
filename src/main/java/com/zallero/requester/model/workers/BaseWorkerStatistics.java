/*
 * Serializable bean of one worker's statistics that callers fill and read through getters and
 * setters; it does no calculation itself. Identity fields (native worker id, display name,
 * country, run and campaign UUIDs) sit beside ratios, counters, money figures, timing values and
 * per-qualification scores. Boxed fields without an initializer stay null until set. The majority
 * and gold counters, secondsPerDay and the qualification list start non-null, so readers must
 * null-check accuracy, rank or reward but not those.
 */
package com.zallero.requester.model.workers;

import com.zallero.worker.model.enums.WorkerQualificationStatusEnum;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Statistics of a worker over a scope (worker, run, campaign or use case lifetime), read by business rules and
 * exported. Counters start at 0, so the statistics of a worker without activity can be read without checks.
 */
public class BaseWorkerStatistics implements Serializable {

	private static final long serialVersionUID = 1L;

	private String nativeWorkerId;

	private String displayName;

	private String countryCode;

	private String runUUID;

	private String campaignUUID;

	private Date creationDate;

	/**
	 * accuracy, workerMajorityPercent and goldAccuracy stay null when never set, so "not computed"
	 * stays distinct from a computed 0.0; nothing here checks them against the counters below.
	 */
	private Double accuracy;

	private Double workerMajorityPercent;

	private Double goldAccuracy;

	/**
	 * These counters are boxed Integers set to 0, so unboxing them into int arithmetic does not
	 * throw unless a caller has stored null through a setter.
	 */
	private Integer workerMajorityCount = 0;

	private Integer totalMajorityCount = 0;

	/**
	 * Nothing ties totalGold to rightGoldAnswers plus wrongGoldAnswers; for example, 5 right and 2
	 * wrong answers can sit beside any totalGold a caller sets.
	 */
	private Integer totalGold = 0;

	private Integer rightGoldAnswers = 0;

	private Integer wrongGoldAnswers = 0;

	/**
	 * totalHits and totalGoldQuestions are primitive ints, so they read 0 when unset and can never
	 * be null, unlike the boxed counters above.
	 */
	private int totalHits;

	private int totalGoldQuestions;

	private Double bonus;

	private Double reward;

	private Double rank;

	private Double hourlyRate;

	/**
	 * Starts at 0.0 while averageTimeSpentSeconds starts null, so a worker with no recorded time
	 * shows zero seconds per day but no average.
	 */
	private Double secondsPerDay = 0.0;

	private Long averageTimeSpentSeconds;

	private Integer score;

	private WorkerQualificationStatusEnum qualificationStatus;

	/**
	 * Starts as an empty ArrayList, and the getter returns this same list, so callers can add
	 * entries directly; the setter replaces it and can also store null.
	 */
	private List<WorkerQualificationStatistics> qualificationStatistics = new ArrayList<>();

	public String getNativeWorkerId() {
		return nativeWorkerId;
	}

	public void setNativeWorkerId(String nativeWorkerId) {
		this.nativeWorkerId = nativeWorkerId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getRunUUID() {
		return runUUID;
	}

	public void setRunUUID(String runUUID) {
		this.runUUID = runUUID;
	}

	public String getCampaignUUID() {
		return campaignUUID;
	}

	public void setCampaignUUID(String campaignUUID) {
		this.campaignUUID = campaignUUID;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Double getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(Double accuracy) {
		this.accuracy = accuracy;
	}

	public Double getWorkerMajorityPercent() {
		return workerMajorityPercent;
	}

	public void setWorkerMajorityPercent(Double workerMajorityPercent) {
		this.workerMajorityPercent = workerMajorityPercent;
	}

	public Double getGoldAccuracy() {
		return goldAccuracy;
	}

	public void setGoldAccuracy(Double goldAccuracy) {
		this.goldAccuracy = goldAccuracy;
	}

	public Integer getWorkerMajorityCount() {
		return workerMajorityCount;
	}

	public void setWorkerMajorityCount(Integer workerMajorityCount) {
		this.workerMajorityCount = workerMajorityCount;
	}

	public Integer getTotalMajorityCount() {
		return totalMajorityCount;
	}

	public void setTotalMajorityCount(Integer totalMajorityCount) {
		this.totalMajorityCount = totalMajorityCount;
	}

	public Integer getTotalGold() {
		return totalGold;
	}

	public void setTotalGold(Integer totalGold) {
		this.totalGold = totalGold;
	}

	public Integer getRightGoldAnswers() {
		return rightGoldAnswers;
	}

	public void setRightGoldAnswers(Integer rightGoldAnswers) {
		this.rightGoldAnswers = rightGoldAnswers;
	}

	public Integer getWrongGoldAnswers() {
		return wrongGoldAnswers;
	}

	public void setWrongGoldAnswers(Integer wrongGoldAnswers) {
		this.wrongGoldAnswers = wrongGoldAnswers;
	}

	public int getTotalHits() {
		return totalHits;
	}

	public void setTotalHits(int totalHits) {
		this.totalHits = totalHits;
	}

	public int getTotalGoldQuestions() {
		return totalGoldQuestions;
	}

	public void setTotalGoldQuestions(int totalGoldQuestions) {
		this.totalGoldQuestions = totalGoldQuestions;
	}

	public Double getBonus() {
		return bonus;
	}

	public void setBonus(Double bonus) {
		this.bonus = bonus;
	}

	public Double getReward() {
		return reward;
	}

	public void setReward(Double reward) {
		this.reward = reward;
	}

	public Double getRank() {
		return rank;
	}

	public void setRank(Double rank) {
		this.rank = rank;
	}

	public Double getHourlyRate() {
		return hourlyRate;
	}

	public void setHourlyRate(Double hourlyRate) {
		this.hourlyRate = hourlyRate;
	}

	public Double getSecondsPerDay() {
		return secondsPerDay;
	}

	public void setSecondsPerDay(Double secondsPerDay) {
		this.secondsPerDay = secondsPerDay;
	}

	public Long getAverageTimeSpentSeconds() {
		return averageTimeSpentSeconds;
	}

	public void setAverageTimeSpentSeconds(Long averageTimeSpentSeconds) {
		this.averageTimeSpentSeconds = averageTimeSpentSeconds;
	}

	public Integer getScore() {
		return score;
	}

	public void setScore(Integer score) {
		this.score = score;
	}

	public WorkerQualificationStatusEnum getQualificationStatus() {
		return qualificationStatus;
	}

	public void setQualificationStatus(WorkerQualificationStatusEnum qualificationStatus) {
		this.qualificationStatus = qualificationStatus;
	}

	public List<WorkerQualificationStatistics> getQualificationStatistics() {
		return qualificationStatistics;
	}

	/**
	 * Stores the given list reference without copying it, so later changes to that list show
	 * through here.
	 */
	public void setQualificationStatistics(List<WorkerQualificationStatistics> qualificationStatistics) {
		this.qualificationStatistics = qualificationStatistics;
	}
}
