/*
 * Declares starting a business process for a run given by UUID, with a sandbox flag and an
 * ExecutionContext as the result, plus updating a run's due date.
 */
package com.zallero.crowdcontrol.service.task.composite;

import com.zallero.crowdcontrol.service.task.composite.impl.CompositeTaskExecutionService;
import com.zallero.requester.model.Run;

public interface ICompositeTaskRunBPService {

    CompositeTaskExecutionService.ExecutionContext runBusinessProcess(String runUuid, boolean sandboxRun);

    void updateDueDate(Run run);
}
