/*
 * Leaf element wrapping a TaskInfo and a Run, with no children and a sort that does nothing.
 * Counts, spend and worker count come from the info and fall back to zero without it. Start and
 * end dates prefer the info and fall back to the run. BPElement extends this class and overrides
 * the aggregates.
 */
package com.zallero.crowdcontrol.task.dto;

import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.ExecutingTypeEnum;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TaskElement implements IElement {

    private static final long serialVersionUID = -2567886180456379051L;
    private TaskInfo info;
    private Run run;
    private String cellName;

    public TaskElement() {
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
     * Requires a run; this method and getType dereference it directly, while the date getters
     * check whether it is missing.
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
        return info != null ? info.getWorkerCount() : Long.valueOf(0L);
    }

    @Override
    public Date getStartDate() {
        // The run's date is used when the info is absent or its date is null; with neither, the
        // result is null.
        Date result = info != null ? info.getStartDate(): null;
        return result == null && null != run ? run.getStartDate() : result;
    }

    @Override
    public Date getEndDate() {
        Date result = info != null ? info.getEndDate(): null;
        return result == null && null != run ? run.getEndDate() : result;
    }
}
