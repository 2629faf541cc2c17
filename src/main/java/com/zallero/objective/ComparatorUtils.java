package com.zallero.objective;

import com.zallero.objective.model.StatisticsAssignmentContext;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ComparatorUtils<T> {

    /**
     * Sorts the caller's list in place and returns a subList view backed by it, so later changes
     * to source show through. Elements must be StatisticsAssignmentContext or the raw cast fails
     * at compare time.
     */
    public List<T> sort(List<T> source,int countReturn, final String... param) {
        // The raw List cast lets any T in, so the element type is only checked when compare runs.
        Collections.sort((List) source, new Comparator<StatisticsAssignmentContext>() {
        	 public int compare(StatisticsAssignmentContext stat1, StatisticsAssignmentContext stat2) {
                // A higher hit count sorts first; otherwise accuracy decides.
                if (stat1.getCountHit().compareTo(stat2.getCountHit()) > 0) {
                    return -1;
                } 
                if (stat1.getAccuracy().compareTo(stat2.getAccuracy()) > 0) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });

        // If countReturn is at least the size, the whole list is returned. A negative countReturn
        // makes subList throw.
        if (source.size()<=countReturn) {
            return  source.subList(0, source.size());
        } else {
            return source.subList(0, countReturn);
        }
    }
}
