/*
 * Keeps per-worker daily totals. Callers either set each value outright or grow it through the add
 * methods. Primitive counters start at zero. The add methods only use +=, so a negative value
 * subtracts. The @Version field gives optimistic locking: when two transactions change the same
 * row, the stale one fails at flush instead of silently overwriting the other's sums. Identifiers
 * are stored as plain values. Only the question type is a real relation.
 */
package com.zallero.worker.model;

import com.zallero.requester.model.usecase.WorkSetting;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Version;

/**
 * The sums of a worker's activity logs of one run on one day.
 */
@Entity
public class WorkerDayActivity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Only the persistence provider writes this, since there is no setter. It is raised on each
     * update, and a write carrying an outdated value is rejected with an optimistic lock error.
     */
    @Version
    private Long version;

    /**
     * The numeric and native worker ids are both kept as plain columns, not as a relation to the
     * worker row.
     */
    private Long workerId;

    private String nativeWorkerId;

    private Long runId;

    private String runUUID;

    private Long campaignId;

    private String campaignUUID;

    /**
     * Joined through the question_type column and loaded lazily, so reading it needs an open
     * persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "question_type")
    private WorkSetting questionType;

    private Date creationDate;

    /**
     * Neither date is maintained here. Callers must update lastActivity themselves when they add
     * new activity.
     */
    private Date lastActivity;

    /**
     * It has no add method, so callers set the running total directly. Its unit is not fixed by
     * this class.
     */
    private long spendTime;

    /**
     * Money sums are doubles starting at 0.0. Repeated adds carry floating-point rounding: 0.1
     * added three times gives 0.30000000000000004, not 0.3.
     */
    private double reward;

    private double liability;

    private double bonus;

    private long bonusCount;

    /**
     * These int counters wrap silently on overflow: 2147483647 plus 1 becomes -2147483648.
     */
    private int answersTotal;

    private int answersAccepted;

    private int answersRejected;

    private int rightGoldAnswers;

    private int wrongGoldAnswers;

    private int workerMajorityCount;

    private int totalMajorityCount;

    /**
     * The percent and its calculation count have only setters. Callers store the already computed
     * value rather than accumulating it here.
     */
    private double majorityPercent;

    private int majorityCalculationsCount;

    public Long getWorkerId() {
        return workerId;
    }

    public void setWorkerId(Long workerId) {
        this.workerId = workerId;
    }

    public String getNativeWorkerId() {
        return nativeWorkerId;
    }

    public void setNativeWorkerId(String nativeWorkerId) {
        this.nativeWorkerId = nativeWorkerId;
    }

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
    }

    public String getRunUUID() {
        return runUUID;
    }

    public void setRunUUID(String runUUID) {
        this.runUUID = runUUID;
    }

    public Long getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(Long campaignId) {
        this.campaignId = campaignId;
    }

    public String getCampaignUUID() {
        return campaignUUID;
    }

    public void setCampaignUUID(String campaignUUID) {
        this.campaignUUID = campaignUUID;
    }

    public WorkSetting getQuestionType() {
        return questionType;
    }

    public void setQuestionType(WorkSetting questionType) {
        this.questionType = questionType;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(Date lastActivity) {
        this.lastActivity = lastActivity;
    }

    public long getSpendTime() {
        return spendTime;
    }

    public void setSpendTime(long spendTime) {
        this.spendTime = spendTime;
    }

    public double getReward() {
        return reward;
    }

    public void setReward(double reward) {
        this.reward = reward;
    }

    public double getLiability() {
        return liability;
    }

    public void setLiability(double liability) {
        this.liability = liability;
    }

    public double getBonus() {
        return bonus;
    }

    public void setBonus(double bonus) {
        this.bonus = bonus;
    }

    public long getBonusCount() {
        return bonusCount;
    }

    public void setBonusCount(long bonusCount) {
        this.bonusCount = bonusCount;
    }

    public int getAnswersTotal() {
        return answersTotal;
    }

    public void setAnswersTotal(int answersTotal) {
        this.answersTotal = answersTotal;
    }

    public int getAnswersAccepted() {
        return answersAccepted;
    }

    public void setAnswersAccepted(int answersAccepted) {
        this.answersAccepted = answersAccepted;
    }

    public int getAnswersRejected() {
        return answersRejected;
    }

    public void setAnswersRejected(int answersRejected) {
        this.answersRejected = answersRejected;
    }

    public int getRightGoldAnswers() {
        return rightGoldAnswers;
    }

    public void setRightGoldAnswers(int rightGoldAnswers) {
        this.rightGoldAnswers = rightGoldAnswers;
    }

    public int getWrongGoldAnswers() {
        return wrongGoldAnswers;
    }

    public void setWrongGoldAnswers(int wrongGoldAnswers) {
        this.wrongGoldAnswers = wrongGoldAnswers;
    }

    public int getWorkerMajorityCount() {
        return workerMajorityCount;
    }

    public void setWorkerMajorityCount(int workerMajorityCount) {
        this.workerMajorityCount = workerMajorityCount;
    }

    public int getTotalMajorityCount() {
        return totalMajorityCount;
    }

    public void setTotalMajorityCount(int totalMajorityCount) {
        this.totalMajorityCount = totalMajorityCount;
    }

    public double getMajorityPercent() {
        return majorityPercent;
    }

    public void setMajorityPercent(double majorityPercent) {
        this.majorityPercent = majorityPercent;
    }

    public int getMajorityCalculationsCount() {
        return majorityCalculationsCount;
    }

    public void setMajorityCalculationsCount(int majorityCalculationsCount) {
        this.majorityCalculationsCount = majorityCalculationsCount;
    }

    /**
     * The add methods are unsynchronized plain increments. Concurrent changes to the same row are
     * caught only by the version check at flush, not in memory.
     */
    public void addReward(double value) {
        this.reward += value;
    }

    public void addLiability(double value) {
        this.liability += value;
    }

    public void addBonus(double value) {
        this.bonus += value;
    }

    public void addBonusCount(long value) {
        this.bonusCount += value;
    }

    public void addAnswersTotal(int value) {
        this.answersTotal += value;
    }

    public void addAnswersAccepted(int value) {
        this.answersAccepted += value;
    }

    public void addAnswersRejected(int value) {
        this.answersRejected += value;
    }

    public void addRightGoldAnswers(int value) {
        this.rightGoldAnswers += value;
    }

    public void addWrongGoldAnswers(int value) {
        this.wrongGoldAnswers += value;
    }

    public void addWorkerMajorityCount(int value) {
        this.workerMajorityCount += value;
    }

    public void addTotalMajorityCount(int value) {
        this.totalMajorityCount += value;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Read-only access to the lock version, for callers that need to compare it.
     */
    public Long getVersion() {
        return version;
    }
}
