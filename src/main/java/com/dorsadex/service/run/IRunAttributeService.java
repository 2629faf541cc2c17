package com.dorsadex.service.run;

import com.zallero.requester.model.Run;

import java.util.Collection;
import java.util.Map;

/**
 * Service for attaching data to instance with methods of triggerable step.
 */
public interface IRunAttributeService {

    /**
     * Attaches new data to instance with method of triggerable step, which input has root uuid equal to {@code processInstanceUuid},
     * and updates it on the machine.
     *
     * @param processInstanceUuid id of run
     * @param instanceAttributes  attributes to be attached to runs
     * @return list of updated runs
     */
    Collection<Run> updateStepsAttributes(String processInstanceUuid, Map<String, Object> instanceAttributes);
}
