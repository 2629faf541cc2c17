/*
 * Maps one stored record per assignment, keyed uniquely by assignmentId, holding that assignment's
 * run, campaign, worker and question references, its times, its pay figures and its answer and
 * majority counts. References other than questionType are plain id or UUID columns, not relations,
 * so loading a log loads no run, campaign or worker, and nothing here checks that paired ids and
 * UUIDs agree. The class has no logic beyond getters and setters; counts and amounts are
 * primitives that start at zero.
 */
package com.zallero.worker.model;

import com.zallero.requester.model.usecase.WorkSetting;
import com.zallero.worker.model.enums.WorkerActivityLogType;
import com.zallero.worker.model.enums.WorkerQuestionTypeEnum;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * What a worker did on one assignment: times, pay and answer counts.
 */
@Entity
public class WorkerActivityLog {

    /**
     * Assigned by the database's identity column on insert; null before that.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique column: a second log for the same assignment is rejected by the database.
     */
    @Column(unique = true)
    private String assignmentId;

    /**
     * The hit id is a plain string with no link to any hit entity.
     */
    private String hitId;

    /**
     * Run id and run UUID are stored side by side, as are campaign id and UUID below; callers set
     * each value of a pair separately.
     */
    private Long runId;

    private String runUUID;

    private Long campaignId;

    private String campaignUUID;

    /**
     * Refers to the worker by number only, with the marketplace id kept next to it in
     * nativeWorkerId.
     */
    private Long workerId;

    private String nativeWorkerId;

    /**
     * questionUUID and questionCategory describe the question by value, while questionType below
     * is a real association.
     */
    private String questionUUID;

    /**
     * Stored as the constant's name, so renaming a constant leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private WorkerQuestionTypeEnum questionCategory;

    /**
     * The only association of the entity, loaded lazily; reading it needs an open persistence
     * session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private WorkSetting questionType;

    @Enumerated(EnumType.STRING)
    private WorkerActivityLogType workerActivityLogType;

    /**
     * Creation, accept, submit and reward dates are nullable and not checked against one another.
     */
    private Date creationDate;

    private Date acceptTime;

    private Date submitTime;

    private Date rewardReceivedDate;

    /**
     * Primitive, like the counts and amounts below: a new log holds 0, and a NULL in this column
     * cannot be loaded into it.
     */
    private long spendTime;

    /**
     * Reward, liability and bonus are separate amounts; nothing here adds the bonus into the
     * reward.
     */
    private double reward;

    private double liability;

    private double bonus;

    private long bonusCount;

    /**
     * answersTotal is stored on its own; nothing here keeps it equal to accepted plus rejected.
     */
    private int answersTotal;

    private int answersAccepted;

    private int answersRejected;

    private int rightGoldAnswers;

    private int wrongGoldAnswers;

    /**
     * workerMajorityCount and totalMajorityCount are stored next to majorityPercent, which this
     * class never derives from them.
     */
    private int workerMajorityCount;

    private int totalMajorityCount;

    /**
     * Boxed, unlike the counts, so it stays null until set.
     */
    private Double majorityPercent;

    /**
     * Set for the activities of workers that the worker availability check leaves out.
     */
    private boolean ignoredByAvailabilityCheck;

    public String getAssignmentId() {
        return assignmentId;
    }

    public void setAssignmentId(String assignmentId) {
        this.assignmentId = assignmentId;
    }

    public String getHitId() {
        return hitId;
    }

    public void setHitId(String hitId) {
        this.hitId = hitId;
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

    public String getQuestionUUID() {
        return questionUUID;
    }

    public void setQuestionUUID(String questionUUID) {
        this.questionUUID = questionUUID;
    }

    public WorkerQuestionTypeEnum getQuestionCategory() {
        return questionCategory;
    }

    public void setQuestionCategory(WorkerQuestionTypeEnum questionCategory) {
        this.questionCategory = questionCategory;
    }

    public WorkSetting getQuestionType() {
        return questionType;
    }

    public void setQuestionType(WorkSetting questionType) {
        this.questionType = questionType;
    }

    public WorkerActivityLogType getWorkerActivityLogType() {
        return workerActivityLogType;
    }

    public void setWorkerActivityLogType(WorkerActivityLogType workerActivityLogType) {
        this.workerActivityLogType = workerActivityLogType;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getAcceptTime() {
        return acceptTime;
    }

    public void setAcceptTime(Date acceptTime) {
        this.acceptTime = acceptTime;
    }

    public Date getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(Date submitTime) {
        this.submitTime = submitTime;
    }

    public Date getRewardReceivedDate() {
        return rewardReceivedDate;
    }

    public void setRewardReceivedDate(Date rewardReceivedDate) {
        this.rewardReceivedDate = rewardReceivedDate;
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

    /**
     * May return null; unboxing it into a double throws NullPointerException.
     */
    public Double getMajorityPercent() {
        return majorityPercent;
    }

    public void setMajorityPercent(Double majorityPercent) {
        this.majorityPercent = majorityPercent;
    }

    public boolean isIgnoredByAvailabilityCheck() {
        return ignoredByAvailabilityCheck;
    }

    public void setIgnoredByAvailabilityCheck(boolean ignoredByAvailabilityCheck) {
        this.ignoredByAvailabilityCheck = ignoredByAvailabilityCheck;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
