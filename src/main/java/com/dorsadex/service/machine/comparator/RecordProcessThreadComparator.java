/*
 * Orders Runnables that must be RecordProcessThread instances. When built with
 * prioritizeEarlierRuns true, compare orders threads by the start date of their run, earliest
 * first; otherwise every pair compares equal.
 */
package com.dorsadex.service.machine.comparator;

import com.dorsadex.service.machine.BotRecordExecutionContext;
import com.dorsadex.service.machine.thread.RecordProcessThread;

import java.util.Comparator;

/**
 * Orders record process threads by the start date of their runs when earlier runs are prioritized.
 */
public class RecordProcessThreadComparator implements Comparator<Runnable> {
    private boolean prioritizeEarlierRuns;

    public RecordProcessThreadComparator(boolean prioritizeEarlierRuns) {
        this.prioritizeEarlierRuns = prioritizeEarlierRuns;
    }

    @Override
    public int compare(Runnable o1, Runnable o2) {
        // Any other Runnable type makes these casts throw ClassCastException.
        RecordProcessThread processThread1 = (RecordProcessThread) o1;
        RecordProcessThread processThread2 = (RecordProcessThread) o2;

        if (prioritizeEarlierRuns) {
            return compareByRunStartDate(processThread1, processThread2);
        }

        // Zero for every pair means this comparator imposes no order at all.
        return 0;
    }

    private int compareByRunStartDate(RecordProcessThread processThread1, RecordProcessThread processThread2) {
        BotRecordExecutionContext recordContext1 = processThread1.getRecordContext();
        BotRecordExecutionContext recordContext2 = processThread2.getRecordContext();

        return recordContext1.getRunDto().getStartDate().compareTo(recordContext2.getRunDto().getStartDate());
    }
}
