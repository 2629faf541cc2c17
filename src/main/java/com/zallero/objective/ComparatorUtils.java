/*
 * Sorts a list of StatisticsAssignmentContext items in place, most hits first, with higher
 * accuracy breaking ties, then returns at most countReturn leading items.
 */
package com.zallero.objective;

import com.zallero.objective.model.StatisticsAssignmentContext;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ComparatorUtils<T> {

    public List<T> sort(List<T> source,int countReturn, final String... param) {
        // The elements must be StatisticsAssignmentContext whatever T is; otherwise compare throws
        // ClassCastException.
        Collections.sort((List) source, new Comparator<StatisticsAssignmentContext>() {
        	 public int compare(StatisticsAssignmentContext stat1, StatisticsAssignmentContext stat2) {
                int byHit = stat2.getCountHit().compareTo(stat1.getCountHit());
                if (byHit != 0) {
                    return byHit;
                } 
                return stat2.getAccuracy().compareTo(stat1.getAccuracy());
            }
        });

        // The result is a view backed by source, e.g. 10 items with countReturn 3 give items 0 to
        // 2.
        if (source.size()<=countReturn) {
            return  source.subList(0, source.size());
        } else {
            return source.subList(0, countReturn);
        }
    }
}
