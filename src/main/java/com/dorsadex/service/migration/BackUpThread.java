/*
 * Runs a full backup export on its own thread and resets the shared running flag afterwards.
 */
package com.dorsadex.service.migration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BackUpThread extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(BackUpThread.class);
    private BPExportService bpExportService;

    BackUpThread(BPExportService bpExportService) {
        this.bpExportService = bpExportService;
    }

    @Override
    public void run() {
        logger.debug("Backup process started");
        try {
            bpExportService.backUpAll();
        } finally {
            BackUpStatusService.setState(false);
        }
        logger.debug("Backup process finished");
    }
}
