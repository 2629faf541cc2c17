/*
 * Tracks whether a backup is running using one shared BackupProcess flag, and starts at most one
 * BackUpThread at a time. The thread clears the flag through setState(false) when it finishes.
 */
package com.dorsadex.service.migration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BackUpStatusService {
    private static final BackupProcess BACKUP = new BackupProcess();
    private final BPExportService bpExportService;

    @Autowired
    public BackUpStatusService(BPExportService bpExportService) {
        this.bpExportService = bpExportService;
    }

    /**
     * Locks the class and then BACKUP; startBackUp locks only BACKUP, and BACKUP is the lock that
     * guards the flag in all three methods.
     */
    public static synchronized void setState(boolean running) {
        synchronized (BACKUP) {
            BACKUP.setRunning(running);
        }
    }

    public static synchronized Boolean getState() {
        synchronized (BACKUP) {
            return BACKUP.isRunning();
        }
    }

    /**
     * Check and set happen under the BACKUP lock, so concurrent calls start only one thread. Calls
     * made while a backup is running do nothing.
     */
    public void startBackUp() {
        synchronized (BACKUP) {
            if (!BACKUP.isRunning()) {
                BACKUP.setRunning(true);
                Thread thread = new BackUpThread(bpExportService);
                thread.start();
            }
        }
    }
}
