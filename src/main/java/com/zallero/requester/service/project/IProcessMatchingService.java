package com.zallero.requester.service.project;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.service.project.dto.ProcessMatch;

/**
 * Pairs the steps of two versions of a process.
 */
public interface IProcessMatchingService {
    
    /**
     * Matches steps of an existing process with steps of the packaged process.
     */
    ProcessMatch matchProcesses(Campaign existedProcess, Campaign packagedProcess);

}
