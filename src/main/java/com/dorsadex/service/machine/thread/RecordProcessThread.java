/*
 * Runnable that passes one record context to BotRecordExecutionService.processRecord and stamps a
 * start date first if none is set. Any Exception from processing is logged with the original hit
 * id instead of being thrown, so the executing thread does not end on a failed record.
 */
package com.dorsadex.service.machine.thread;

import com.dorsadex.service.machine.BotRecordExecutionContext;
import com.dorsadex.service.machine.BotRecordExecutionService;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread that start processing of a bot record in {@link BotRecordExecutionService}.
 *
 */
public class RecordProcessThread implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(RecordProcessThread.class);
    private final BotRecordExecutionService recordExecutionService;
    private final BotRecordExecutionContext recordContext;

    public RecordProcessThread(BotRecordExecutionService recordExecutionService, BotRecordExecutionContext recordContext) {
        this.recordExecutionService = recordExecutionService;
        this.recordContext = recordContext;
    }

    @Override
    public void run() {
        // The date is set only when absent, so running the same context again keeps its first
        // start time.
        if (recordContext.getStartDate() == null) {
            recordContext.setStartDate(new Date());
        }
        try {
            recordExecutionService.processRecord(recordContext);
        } catch (Exception e) {
            logger.error("Execution of bot record {} failed", recordContext.getOriginalHitId(), e);
        }
    }

    public BotRecordExecutionContext getRecordContext() {
        return recordContext;
    }
}
