/*
 * Holds the report settings, counters and money amounts of one campaign run as a mutable bean that
 * callers fill through its setters and read back through its getters. Most counters start at zero
 * and the amounts at 0.0, so a value the filling code never sets reads as zero instead of null.
 * The identifiers, names, dates, environment, report type and ccUnitsCount start null, and the
 * three include flags start false. The only computed value is getTotal, which prefers an
 * explicitly set total and otherwise adds reward and bonus.
 */
package com.zallero.requester.dto;

import java.util.Date;

import com.zallero.requester.model.enums.CampaignStatisticsReportType;
import com.zallero.requester.model.enums.EnvironmentEnum;

/**
 * Statistics of one run of a campaign (counts, costs and the report settings they were gathered for).
 */
public class CampaignStatisticsDTO {

    private Long runId;
    private Long campaignId;
    private String campaignName;
    private Long createdBy;
    /**
     * The setters store the given Date objects by reference, so a caller that later mutates a Date
     * it passed in also changes the value held here.
     */
    private Date startDate;
    private Date endDate;
    private EnvironmentEnum environment;
    private CampaignStatisticsReportType reportType;
    /**
     * These three flags are primitive booleans and read false until set; they hold the report
     * settings and do not affect any computation in this class.
     */
    private boolean includeMainRuns;
    private boolean includeQualifications;
    private boolean includeDeletedRuns;
    /**
     * Unlike the counters below, ccUnitsCount has no default, so its getter returns null until it
     * is set.
     */
    private Long ccUnitsCount;
    /**
     * Each counter from here on starts at 0L so a getter returns zero rather than null when it was
     * never set; a setter can still store null explicitly, and nothing in this class checks that
     * the counts agree with one another.
     */
    private Long countQuestion = 0L;
    private Long questionCount = 0L;
    private Long goldQuestionCount = 0L;
    private Long completedQuestionCount = 0L;
    private Long completedGoldQuestionCount = 0L;
    private Long hitCount = 0L;
    private Long workerCount = 0L;
    private Long accepted = 0L;
    private Long rejected = 0L;
    private Long submitted = 0L;
    private Long goldAnswerCount = 0L;
    private Long countRuns = 0L;
    private Long bonusCount = 0L;
    /**
     * The amounts start at 0.0. If a setter stores null in reward or bonus, getTotal still works
     * because it reads a null one as zero.
     */
    private Double reward = 0D;
    private Double bonus = 0D;
    private Double liability = 0D;
    /**
     * total has no default; while it is null, getTotal computes the sum instead. Once set, even to
     * 0.0, it overrides that sum.
     */
    private Double total;

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
    }

    public Long getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(Long campaignId) {
        this.campaignId = campaignId;
    }

    public String getCampaignName() {
        return campaignName;
    }

    public void setCampaignName(String campaignName) {
        this.campaignName = campaignName;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public EnvironmentEnum getEnvironment() {
        return environment;
    }

    public void setEnvironment(EnvironmentEnum environment) {
        this.environment = environment;
    }

    public CampaignStatisticsReportType getReportType() {
        return reportType;
    }

    public void setReportType(CampaignStatisticsReportType reportType) {
        this.reportType = reportType;
    }

    public boolean isIncludeMainRuns() {
        return includeMainRuns;
    }

    public void setIncludeMainRuns(boolean includeMainRuns) {
        this.includeMainRuns = includeMainRuns;
    }

    public boolean isIncludeQualifications() {
        return includeQualifications;
    }

    public void setIncludeQualifications(boolean includeQualifications) {
        this.includeQualifications = includeQualifications;
    }

    public boolean isIncludeDeletedRuns() {
        return includeDeletedRuns;
    }

    public void setIncludeDeletedRuns(boolean includeDeletedRuns) {
        this.includeDeletedRuns = includeDeletedRuns;
    }

    public Long getCcUnitsCount() {
        return ccUnitsCount;
    }

    public void setCcUnitsCount(Long ccUnitsCount) {
        this.ccUnitsCount = ccUnitsCount;
    }

    public Long getCountQuestion() {
        return countQuestion;
    }

    public void setCountQuestion(Long countQuestion) {
        this.countQuestion = countQuestion;
    }

    public Long getQuestionCount() {
        return questionCount;
    }

    public void setQuestionCount(Long questionCount) {
        this.questionCount = questionCount;
    }

    public Long getGoldQuestionCount() {
        return goldQuestionCount;
    }

    public void setGoldQuestionCount(Long goldQuestionCount) {
        this.goldQuestionCount = goldQuestionCount;
    }

    public Long getCompletedQuestionCount() {
        return completedQuestionCount;
    }

    public void setCompletedQuestionCount(Long completedQuestionCount) {
        this.completedQuestionCount = completedQuestionCount;
    }

    public Long getCompletedGoldQuestionCount() {
        return completedGoldQuestionCount;
    }

    public void setCompletedGoldQuestionCount(Long completedGoldQuestionCount) {
        this.completedGoldQuestionCount = completedGoldQuestionCount;
    }

    public Long getHitCount() {
        return hitCount;
    }

    public void setHitCount(Long hitCount) {
        this.hitCount = hitCount;
    }

    public Long getWorkerCount() {
        return workerCount;
    }

    public void setWorkerCount(Long workerCount) {
        this.workerCount = workerCount;
    }

    public Long getAccepted() {
        return accepted;
    }

    public void setAccepted(Long accepted) {
        this.accepted = accepted;
    }

    public Long getRejected() {
        return rejected;
    }

    public void setRejected(Long rejected) {
        this.rejected = rejected;
    }

    public Long getSubmitted() {
        return submitted;
    }

    public void setSubmitted(Long submitted) {
        this.submitted = submitted;
    }

    public Long getGoldAnswerCount() {
        return goldAnswerCount;
    }

    public void setGoldAnswerCount(Long goldAnswerCount) {
        this.goldAnswerCount = goldAnswerCount;
    }

    public Long getCountRuns() {
        return countRuns;
    }

    public void setCountRuns(Long countRuns) {
        this.countRuns = countRuns;
    }

    public Long getBonusCount() {
        return bonusCount;
    }

    public void setBonusCount(Long bonusCount) {
        this.bonusCount = bonusCount;
    }

    public Double getReward() {
        return reward;
    }

    public void setReward(Double reward) {
        this.reward = reward;
    }

    public Double getBonus() {
        return bonus;
    }

    public void setBonus(Double bonus) {
        this.bonus = bonus;
    }

    public Double getLiability() {
        return liability;
    }

    public void setLiability(Double liability) {
        this.liability = liability;
    }

    /**
     * The amount spent: the given total, else reward plus bonus.
     */
    public Double getTotal() {
        // An explicit total wins regardless of the other amounts: with total 20.0, reward 12.5 and
        // bonus 3.0, the result is 20.0.
        if (total != null) {
            return total;
        }
        // With total null, reward 12.5 and bonus null, the result is 12.5 + 0.0 = 12.5. Liability
        // is not part of this sum.
        return (reward != null ? reward : 0D) + (bonus != null ? bonus : 0D);
    }

    /**
     * Setting null here makes getTotal go back to returning reward plus bonus.
     */
    public void setTotal(Double total) {
        this.total = total;
    }
}
