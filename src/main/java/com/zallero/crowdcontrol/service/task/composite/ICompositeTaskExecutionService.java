/*
 * Declares processing of a submitted composite run form from an ExecutionContext, and a check of
 * whether data tracking is active for a run.
 */
package com.zallero.crowdcontrol.service.task.composite;

import com.zallero.crowdcontrol.service.task.composite.impl.CompositeTaskExecutionService;
import com.zallero.requester.model.Run;

public interface ICompositeTaskExecutionService {

    void processFormSubmission(CompositeTaskExecutionService.ExecutionContext context) throws Exception;

    boolean isDataTrackingActivated(Run run);

}
