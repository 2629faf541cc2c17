/*
 * Carries one worker's activity on one assignment as a serializable bean of String fields, filled
 * and read through setters and getters. No field is parsed, checked or derived here, and each one
 * stays null until set. Numbers, amounts and times must therefore be converted by the code that
 * reads them.
 */
package com.zallero.requester.dto;

import java.io.Serializable;

/**
 * The activity of a worker on one assignment, with every value kept as the raw text it was given in.
 */
public class WorkerActivityDTO implements Serializable {

    /**
     * Fixes the serialization version so serialized instances stay readable while this value is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    private String assignmentId;
    private String workerNativeId;
    /**
     * reward, liability and bonus are text, so adding them up requires parsing each one first; an
     * unset amount reads null rather than zero.
     */
    private String reward;
    /**
     * The time values carry no format rule here, so any text is accepted as given.
     */
    private String spendTime;
    private String acceptTime;
    private String submitTime;
    private String approvalTime;
    /**
     * The answer counts are strings, and no check ties total to accepted plus rejected.
     */
    private String answersTotal;
    private String answersAccepted;
    private String answersRejected;
    /**
     * The gold answer counts are likewise unparsed text, and right plus wrong is not compared with
     * any total.
     */
    private String rightGoldAnswers;
    private String wrongGoldAnswers;
    private String rewardReceivedDate;
    private String liability;
    private String bonus;
    private String bonusCount;
    /**
     * The worker and total majority counts are also held as separate strings with no relation
     * checked between them.
     */
    private String workerMajorityCount;
    private String totalMajorityCount;

    public String getAssignmentId() {
        return assignmentId;
    }

    public void setAssignmentId(String assignmentId) {
        this.assignmentId = assignmentId;
    }

    public String getWorkerNativeId() {
        return workerNativeId;
    }

    public void setWorkerNativeId(String workerNativeId) {
        this.workerNativeId = workerNativeId;
    }

    public String getReward() {
        return reward;
    }

    public void setReward(String reward) {
        this.reward = reward;
    }

    public String getSpendTime() {
        return spendTime;
    }

    public void setSpendTime(String spendTime) {
        this.spendTime = spendTime;
    }

    public String getAcceptTime() {
        return acceptTime;
    }

    public void setAcceptTime(String acceptTime) {
        this.acceptTime = acceptTime;
    }

    public String getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(String submitTime) {
        this.submitTime = submitTime;
    }

    public String getApprovalTime() {
        return approvalTime;
    }

    public void setApprovalTime(String approvalTime) {
        this.approvalTime = approvalTime;
    }

    public String getAnswersTotal() {
        return answersTotal;
    }

    public void setAnswersTotal(String answersTotal) {
        this.answersTotal = answersTotal;
    }

    public String getAnswersAccepted() {
        return answersAccepted;
    }

    public void setAnswersAccepted(String answersAccepted) {
        this.answersAccepted = answersAccepted;
    }

    public String getAnswersRejected() {
        return answersRejected;
    }

    public void setAnswersRejected(String answersRejected) {
        this.answersRejected = answersRejected;
    }

    public String getRightGoldAnswers() {
        return rightGoldAnswers;
    }

    public void setRightGoldAnswers(String rightGoldAnswers) {
        this.rightGoldAnswers = rightGoldAnswers;
    }

    public String getWrongGoldAnswers() {
        return wrongGoldAnswers;
    }

    public void setWrongGoldAnswers(String wrongGoldAnswers) {
        this.wrongGoldAnswers = wrongGoldAnswers;
    }

    public String getRewardReceivedDate() {
        return rewardReceivedDate;
    }

    public void setRewardReceivedDate(String rewardReceivedDate) {
        this.rewardReceivedDate = rewardReceivedDate;
    }

    public String getLiability() {
        return liability;
    }

    public void setLiability(String liability) {
        this.liability = liability;
    }

    public String getBonus() {
        return bonus;
    }

    public void setBonus(String bonus) {
        this.bonus = bonus;
    }

    public String getBonusCount() {
        return bonusCount;
    }

    public void setBonusCount(String bonusCount) {
        this.bonusCount = bonusCount;
    }

    public String getWorkerMajorityCount() {
        return workerMajorityCount;
    }

    public void setWorkerMajorityCount(String workerMajorityCount) {
        this.workerMajorityCount = workerMajorityCount;
    }

    /**
     * Returns the stored text unchanged, which may be null if it was never set.
     */
    public String getTotalMajorityCount() {
        return totalMajorityCount;
    }

    public void setTotalMajorityCount(String totalMajorityCount) {
        this.totalMajorityCount = totalMajorityCount;
    }
}
