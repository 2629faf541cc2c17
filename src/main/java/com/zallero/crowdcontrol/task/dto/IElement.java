/*
 * Common contract for nodes in an element tree, covering both leaves without children and
 * composites that aggregate them: sizes, completed counts, spend, worker count, type and dates.
 */
package com.zallero.crowdcontrol.task.dto;

import com.zallero.requester.model.enums.ExecutingTypeEnum;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public interface IElement extends Serializable{
    
    public Integer getSubmissionSize();
    
    public TaskInfo getInfo();
    
    public List<IElement> getChildren();

    Date getLastActivityDate();

    void sortByCompletionDateDesc();

    ExecutingTypeEnum getType();

    Integer getCompletedSubmissions();
    
    BigDecimal getSpent();

    Long getWorkerCount();

    Date getStartDate();

    Date getEndDate();
}
