package com.zallero.dorsadex.model.task;

import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.EndpointTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The endpoint tasks created for HITs, and the error message of each HIT that failed.
 */
public class CreateEndpointTaskResult {

    private final List<EndpointTask> endpointTasks = new ArrayList<>();

    /**
     * Keeps insertion order. A second message for the same HIT, by AwsHit equality, replaces the
     * first.
     */
    private final Map<AwsHit, String> errorHitMessages = new LinkedHashMap<>();

    public List<EndpointTask> getEndpointTasks() {
        return endpointTasks;
    }

    public Map<AwsHit, String> getErrorHitMessages() {
        return errorHitMessages;
    }

    /**
     * Adds the tasks and errors of the other result to this one.
     */
    public void addResult(CreateEndpointTaskResult other) {
        // A null result is ignored. For a HIT present in both, the other result's message
        // overwrites this one's.
        if (other != null) {
            endpointTasks.addAll(other.getEndpointTasks());
            errorHitMessages.putAll(other.getErrorHitMessages());
        }
    }
}
