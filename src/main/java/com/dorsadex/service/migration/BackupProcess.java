/*
 * Plain running flag with no locking of its own; callers synchronize on the instance.
 */
package com.dorsadex.service.migration;

class BackupProcess {

    private boolean running;

    boolean isRunning() {
        return running;
    }

    void setRunning(boolean running) {
        this.running = running;
    }
}
