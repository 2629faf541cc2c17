/*
 * Aggregates a list of HIT log records, which callers fill through getData. The created time is
 * the earliest posting, the completed time is the latest completion, the duration is the seconds
 * between them, and the cost is the sum of the records' costs, rounded to cents again.
 */
package com.zallero.crowdcontrol.task.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HitDataItemTotalLogDTO implements Serializable {

    private static final long serialVersionUID = -1858365647539341540L;
    
    private final List<HitDataItemLogDTO> data = new ArrayList<HitDataItemLogDTO>();

    public Date getCreatedTime() {
        Date result = null;
        for (HitDataItemLogDTO d : data) {
            // Every record needs a posting time; the result is null only for an empty list.
            if (result == null || d.getPostedTime().getTime() < result.getTime()) {
                result = d.getPostedTime();
            }
        }

        return result;
    }

    public Date getCompletedTime() {
        Date result = null;
        for (HitDataItemLogDTO d : data) {
            // A null completion is taken only while nothing has been found yet, so the result is
            // the latest non-null completion, or null when no record has one.
            if (result == null || (d.getCompletedTime() != null && d.getCompletedTime().getTime() > result.getTime())) {
                result = d.getCompletedTime();
            }
        }
        
        return result;
    }
    
    public Double getTotalCost() {
        Double result = null;
        for (HitDataItemLogDTO d : data) {
            if (d.getTotalCost() != null) {
                if (result == null) result = 0D;
                result += d.getTotalCost();
            }
        }

        return result == null ? null : Math.round(result * 100.00) / 100.00;
    }

    public List<HitDataItemLogDTO> getData() {
        return data;
    }

    public Long getDuration() {
        Long duration = null;
        Date completedTime = getCompletedTime();
        if(completedTime != null) {
            Date createdTime = getCreatedTime();
            duration = (completedTime.getTime() - createdTime.getTime()) / 1000;
        }
        return duration;
    }
}
