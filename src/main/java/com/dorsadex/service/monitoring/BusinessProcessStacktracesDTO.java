/*
 * Serializable holder that pairs one business process UUID with the stack trace DTOs of its bot
 * threads, filled one trace at a time through addStackTrace.
 */
package com.dorsadex.service.monitoring;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BusinessProcessStacktracesDTO implements Serializable {

    private final String businessProcessUuid;
    /**
     * Starts empty rather than null. getRunningThreads returns this same list, so changes a caller
     * makes show up in the DTO.
     */
    private List<BotStackTraceDTO> runningThreads = new ArrayList<>();

    public BusinessProcessStacktracesDTO(String businessProcessUuid) {
        this.businessProcessUuid = businessProcessUuid;
    }

    public List<BotStackTraceDTO> getRunningThreads() {
        return runningThreads;
    }

    public void addStackTrace(BotStackTraceDTO trace){
        this.runningThreads.add(trace);
    }

    public String getBusinessProcessUuid() {
        return businessProcessUuid;
    }

}
