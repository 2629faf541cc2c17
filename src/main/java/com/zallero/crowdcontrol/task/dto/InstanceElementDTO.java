/*
 * Leaf element built from a TaskInfo and a Run. Counts, spend, worker count and dates come from
 * the info, while the last activity date and the type come from the run. It has no children, and
 * its sort does nothing.
 */
package com.zallero.crowdcontrol.task.dto;

import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.ExecutingTypeEnum;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class InstanceElementDTO implements IElement {

    private TaskInfo info;
    private Run run;
    private String cellName;

    public InstanceElementDTO() {
    }


    public void setInfo(TaskInfo info) {
        this.info = info;
    }

    public Run getRun() {
        return run;
    }

    public void setRun(Run run) {
        this.run = run;
    }

    public String getCellName() {
        return cellName;
    }

    public void setCellName(String cellName) {
        this.cellName = cellName;
    }

    /**
     * Without info, each numeric getter falls back to zero, so a parent summing over its children
     * can still add this element in.
     */
    @Override
    public Integer getSubmissionSize() {
        return info != null ? info.getSubmissionSize() : 0;
    }

    @Override
    public TaskInfo getInfo() {
        return info;
    }

    @Override
    public List<IElement> getChildren() {
        return Collections.emptyList();
    }

    /**
     * Needs a run to be set; both this method and getType read it without a null check.
     */
    @Override
    public Date getLastActivityDate() {
        return run.getEndDate();
    }

    @Override
    public void sortByCompletionDateDesc() {

    }

    @Override
    public ExecutingTypeEnum getType() {
        return run.getExecutingType();
    }

    @Override
    public Integer getCompletedSubmissions() {
        return info != null ? info.getCompletedSubmissions() : 0;
    }

    @Override
    public BigDecimal getSpent() {
        return info != null ? info.getSpent() : BigDecimal.ZERO;
    }

    @Override
    public Long getWorkerCount() {
        return info != null ? info.getWorkerCount() : Long.valueOf(0l);
    }

    /**
     * Dates are null when there is no info; unlike the counts, they have no fallback value.
     */
    @Override
    public Date getStartDate() {
        return info != null ? info.getStartDate() : null;
    }

    @Override
    public Date getEndDate() {
        return info != null ? info.getEndDate(): null;
    }
}
