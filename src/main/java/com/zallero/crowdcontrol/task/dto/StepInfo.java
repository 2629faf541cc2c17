/*
 * Serializable bean describing one step of a run: identifiers, title, author, tags, submission
 * counts, worker count, spend, dates, an original run and a workforce. getProgressPercent derives
 * a value from the counts. The license UUIDs are kept as a set and are also read and written as a
 * list.
 */
package com.zallero.crowdcontrol.task.dto;

import com.zallero.requester.model.Run;
import com.zallero.dorsadex.model.mes.Workforce;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StepInfo implements Serializable {

    private static final long serialVersionUID = -1745921100996586319L;
    private Long runId;
    private String runUUID;
    private String rootRunUUID;
    private String title;
    /**
     * Boxed, so it may be null, unlike the two int submission counters, which default to 0.
     */
    private Long workerCount;
    private Date startDate;
    private Date creationDate;
    private Date endDate;
    /**
     * Stays null until it is set; there is no zero default.
     */
    private BigDecimal spent;

    private int submissionSize;

    private int completedSubmissions;
    private String tags;
    private String author;
    /**
     * Starts as an empty set, so a fresh bean reports no licenses instead of null.
     */
    private Set<String> licenseUUIDs = new HashSet<String>();

    private Run originalRun;
    private Workforce workforce;


    public StepInfo() {
    }

    /**
     * Computed in double so the ratio is not truncated to 0 first: 5 completed of 20 gives 0.25,
     * times 100 is 25. The cast drops any fraction, and a submission size of 0 does not throw
     * here.
     */
    public int getProgressPercent() {
        return (int) ((completedSubmissions * 1d / submissionSize) * 100);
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

    public String getRootRunUUID() {
        return rootRunUUID;
    }

    public void setRootRunUUID(String rootRunUUID) {
        this.rootRunUUID = rootRunUUID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getWorkerCount() {
        return workerCount;
    }

    public void setWorkerCount(Long workerCount) {
        this.workerCount = workerCount;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public BigDecimal getSpent() {
        return spent;
    }

    public void setSpent(BigDecimal spent) {
        this.spent = spent;
    }

    public int getSubmissionSize() {
        return submissionSize;
    }

    public void setSubmissionSize(int submissionSize) {
        this.submissionSize = submissionSize;
    }

    public int getCompletedSubmissions() {
        return completedSubmissions;
    }

    public void setCompletedSubmissions(int completedSubmissions) {
        this.completedSubmissions = completedSubmissions;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Set<String> getLicenseUUIDs() {
        return licenseUUIDs;
    }

    /**
     * Stores the given set itself, so later changes to that set show through this bean.
     */
    public void setLicenseUUIDs(Set<String> licenseUUIDs) {
        this.licenseUUIDs = licenseUUIDs;
    }

    /**
     * Builds a new list on each call, so changing the list leaves the stored set alone; its order
     * is the set's iteration order.
     */
    public List<String> getLicenseUUIDList() {
        return new ArrayList<String>(licenseUUIDs);
    }

    /**
     * A null list is ignored and the current set is kept; otherwise duplicates collapse, so [a, a,
     * b] stores two UUIDs.
     */
    public void setLicenseUUIDList(List<String> licenseUUIDs) {
        if (licenseUUIDs != null) {
            this.licenseUUIDs = new HashSet<String>(licenseUUIDs);
        }
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Run getOriginalRun() {
        return originalRun;
    }

    public void setOriginalRun(Run originalRun) {
        this.originalRun = originalRun;
    }

    public Workforce getWorkforce() {
        return workforce;
    }

    public void setWorkforce(Workforce workforce) {
        this.workforce = workforce;
    }
}
