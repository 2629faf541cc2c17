package com.zallero.requester.service.worker;

import com.zallero.account.model.License;
import com.zallero.worker.model.Worker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Converts worker collections into lookup maps. An empty input always gives an empty map.
 */
public class WorkerDataConverter {

    /**
     * Map where keys are uuids of {@link License}, and values are {@link Worker} workers with such license.
     */
    public static Map<String, List<Worker>> toLicenseUUIDWorkersMap(Collection<Worker> workersBatch) {
        final Map<String, List<Worker>> result = new HashMap<>();
        for (Worker worker : workersBatch) {
            Set<License> activeLicenses = worker.getActiveUniqueLicenses();
            for (License activeLicense : activeLicenses) {
                String licenseUUID = activeLicense.getUuid();
                // A worker holding several licenses is added to each license's list, so one worker
                // can appear under many keys.
                if (!result.containsKey(licenseUUID)) {
                    result.put(licenseUUID, new ArrayList<>());
                }
                result.get(licenseUUID).add(worker);
            }
        }
        return result;
    }

    /**
     * Map where keys are native Worker ids and values is corresponding {@link Worker}
     */
    public static Map<String, Worker> toNativeIdWorkersMap(Collection<Worker> workers) {
        final Map<String, Worker> result = new HashMap<>();
        for (Worker worker : workers) {
            // Workers sharing a native id overwrite each other, so the last one in iteration order
            // wins.
            result.put(worker.getNativeWorkerId(), worker);
        }
        return result;
    }
}
