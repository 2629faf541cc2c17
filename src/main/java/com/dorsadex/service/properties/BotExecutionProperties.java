/*
 * Holds sizing values for bot execution: the results handler pool, the step transition pool and
 * the pending write queue. None of their placeholders has a default, so each property must be
 * supplied.
 */
package com.dorsadex.service.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class BotExecutionProperties {

    @Value("${wf.bot.execution.results.handler.pool.size}")
    private int botResultsHandlerPoolSize;

    @Value("${wf.bot.execution.step.transition.pool.size}")
    private int stepTransitionPoolSize;

    @Value("${wf.bot.execution.pending.write.queue.size}")
    private int pendingWriteQueueSize;

    public int getBotResultsHandlerPoolSize() {
        return botResultsHandlerPoolSize;
    }

    public int getStepTransitionPoolSize() {
        return stepTransitionPoolSize;
    }

    public int getPendingWriteQueueSize() {
        return pendingWriteQueueSize;
    }
}
