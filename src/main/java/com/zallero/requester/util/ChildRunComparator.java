/*
 * Orders runs so that processing ones come before all others, and leaves the order within each
 * group to the sort. A machine run counts as processing only in MACHINE_PROCESSING status; any
 * other run counts only in PROCESSING.
 */
package com.zallero.requester.util;

import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.RunStatusEnum;

import java.util.Comparator;

public class ChildRunComparator implements Comparator<Run> {

    @Override
    public int compare(Run run1, Run run2) {
        if (isProcessing(run1) && isProcessing(run2)) {
            return 0;
        } else if (!isProcessing(run1) && !isProcessing(run2)) {
            return 0;
        } else if (!isProcessing(run1) && isProcessing(run2)) {
            return 1; // most important runs has to be first
        }
        // Reached only when run1 is processing and run2 is not, so run1 sorts first.
        return -1;
    }

    private boolean isProcessing(Run run) {
        boolean isMachineRun = run.isMachine();
        if (isMachineRun) {
            return run.getStatus() == RunStatusEnum.MACHINE_PROCESSING;
        } else {
            return run.getStatus() == RunStatusEnum.PROCESSING;
        }
    }
}
