/*
 * Attaches a map of custom attributes to every run that shares the given root uuid, saves each run
 * that RunUtils.updateCustomAttributes returns, and returns the saved copies.
 */
package com.dorsadex.service.run.impl;

import com.zallero.requester.model.Run;
import com.zallero.requester.service.run.IRunService;
import com.zallero.dorsadex.utils.RunUtils;
import com.dorsadex.service.run.IRunAttributeService;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RunAttributeService implements IRunAttributeService {

    @Autowired
    private IRunService runService;

    @Override
    public Collection<Run> updateStepsAttributes(String processInstanceUuid, Map<String, Object> instanceAttributes) {
        // A HashSet result means an empty or null attribute map yields an empty set without
        // querying or saving anything.
        Collection<Run> res = new HashSet<>();

        if (MapUtils.isNotEmpty(instanceAttributes)) {

            List<Run> instanceSteps = runService.findRunsByRootUuid(processInstanceUuid);
            Collection<Run> updatedRuns = RunUtils.updateCustomAttributes(instanceSteps, instanceAttributes);

            for (Run run : updatedRuns) {
                // The instance returned by save is collected rather than the input run, so callers
                // get the persisted state.
                Run updatedRun = runService.save(run);
                res.add(updatedRun);
            }

        }
        return res;
    }
}
