/*
 * Composite node of the element tree: it keeps a list of child IElements and derives its sizes,
 * completed submissions, spend, worker count and start and end dates from them. When a child is
 * itself a BPElement, these aggregates recurse through its subtree. Its info is a BPInfo, its type
 * is always COMPOSITE, and its last activity date is the current time.
 */
package com.zallero.crowdcontrol.task.dto;

import com.zallero.requester.model.enums.ExecutingTypeEnum;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class BPElement extends TaskElement {

    private static final long serialVersionUID = -6512762649750497119L;
    private BPInfo BPElementInfo;
    private List<IElement> childElements;
    private boolean sorted = false;

    public BPElement() {
        BPElementInfo = new BPInfo();
        childElements = new ArrayList<IElement>();
    }

    public BPInfo getBPElementInfo() {
        return BPElementInfo;
    }

    @Override
    public Integer getCompletedSubmissions() {
        Integer sum = 0;
        for (IElement childElement : childElements) {
            sum += childElement.getCompletedSubmissions();
        }
        return sum;
    }

    public void setBPElementInfo(BPInfo BPElementInfo) {
        this.BPElementInfo = BPElementInfo;
    }

    /**
     * Stores the given list itself, not a copy, so sortByCompletionDateDesc also reorders the
     * caller's list; the aggregates expect it to be non-null.
     */
    public void setChildElements(List<IElement> childElements) {
        this.childElements = childElements;
    }

    @Override
    public Integer getSubmissionSize() {
        Integer sum = 0;
        for (IElement childElement : childElements) {
            sum += childElement.getSubmissionSize();
        }
        return sum;
    }

    @Override
    public TaskInfo getInfo() {
        return BPElementInfo;
    }

    @Override
    public List<IElement> getChildren() {
        return childElements;
    }

    /**
     * The current moment on each call, so a nested BPElement sorts as the newest entry among its
     * parent's children.
     */
    @Override
    public Date getLastActivityDate() {
        return new Date();
    }

    @Override
    public ExecutingTypeEnum getType() {
        return ExecutingTypeEnum.COMPOSITE;
    }

    @Override
    public void sortByCompletionDateDesc() {

        // Sorts in place: children with no last activity date come first, then dated ones from
        // newest to oldest. For example, [t1, null, t3] with t3 later becomes [null, t3, t1];
        // Collections.sort is stable, so ties keep their order.
        Collections.sort(childElements, new Comparator<IElement>() {
            @Override
            public int compare(IElement el1, IElement el2) {
                if (el1.getLastActivityDate() != null && el2.getLastActivityDate() == null) {
                    return 1;
                }

                if (el1.getLastActivityDate() == null && el2.getLastActivityDate() != null) {
                    return -1;
                }

                if (el1.getLastActivityDate() == null && el2.getLastActivityDate() == null) {
                    return 0;
                }

                return el2.getLastActivityDate().compareTo(el1.getLastActivityDate());
            }
        });

        sorted = true;
    }

    /**
     * Computed in double so the ratio is not cut to 0 first: 3 completed of 8 gives 0.375, times
     * 100 is 37.5, and the cast drops it to 37.
     */
    public int getProgressPercent() {
        return (int) ((getCompletedSubmissions() * 1d / getSubmissionSize()) * 100);
    }

    @Override
    public BigDecimal getSpent() {
        BigDecimal result = BigDecimal.ZERO;
        for (IElement childElement : childElements) {
            result = result.add(childElement.getSpent());
        }
        return result;
    }

    @Override
    public Long getWorkerCount() {
        Long result = Long.valueOf(0);
        for (IElement childElement : childElements) {
            Long workerCount = childElement.getWorkerCount();
            result += workerCount != null ? workerCount : 0L;
        }
        return result;
    }

    @Override
    public Date getStartDate() {
        Date result = null;
        // Seeds with the first child's date and keeps the earliest non-null one; the result is
        // null with no children or no start dates.
        if (CollectionUtils.isNotEmpty(childElements)) {
            result = childElements.get(0).getStartDate();
            for (IElement childElement : childElements) {
                Date childElementStartDate = childElement.getStartDate();
                if (childElementStartDate != null && (result == null || result.after(childElementStartDate))) {
                    result = childElementStartDate;
                }
            }
        }
        return result;
    }

    @Override
    public Date getEndDate() {
        // Starts at the earliest start and moves to the latest non-null child end, so children
        // starting at t1 and t2 with no end dates give t1.
        Date result = getStartDate();
        for (IElement childElement : childElements) {
            Date childElementEndDate = childElement.getEndDate();
            if (childElementEndDate != null && (result == null || result.before(childElementEndDate))) {
                result = childElementEndDate;
            }
        }
        return result;
    }
}
