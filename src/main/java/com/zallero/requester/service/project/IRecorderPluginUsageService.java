package com.zallero.requester.service.project;

import com.zallero.requester.service.project.dto.RecorderScriptUsage;

import java.util.Set;

/**
 * Collects usages of recorder-plugin in different project's entities.
 *
 */
public interface IRecorderPluginUsageService {

    /**
     * Finds usages of recorder-plugin in project.
     */
    Set<RecorderScriptUsage> findRecorderPluginScript(Long projectId);

}
