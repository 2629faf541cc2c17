/*
 * Declares initialising a run by UUID with an auto-start flag, loading processed gold data for a
 * run from a path, and computing run cost from a question, an amount and rates keyed by id.
 * CompositeTaskExecutionService calls initRun with auto-start true.
 */
package com.zallero.crowdcontrol.service.task.composite;

import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.file.dto.ExtendedFileData;

import java.util.Map;

public interface ICompositeTaskRunService {

    Run initRun(String runUuid, Boolean autoStart);

    ExtendedFileData getProcessedGoldData(Run run, String goldPath);

    double calculateRunCost(Question question, Integer amount, Map<Long, Double> rates);

}
