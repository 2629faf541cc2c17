/*
 * Exposes the worker lock timeout in milliseconds, read from worker.lock.timeout.millis with no
 * default.
 */
package com.dorsadex.service.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LockWaitProperties {

    @Value("${worker.lock.timeout.millis}")
    private long workerLockTimeoutMillis;

    public long getWorkerLockTimeoutMillis() {
        return workerLockTimeoutMillis;
    }
}
