package com.zallero.objective.impl;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.ExecutorService;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The assignment retriever pool, handing out futures that callers can listen to.
 */
@Configuration
public class AssignmentRetrieverExecutorConfig {

    /**
     * The pool itself belongs to assignmentRetrieverExecutor, which shuts it down.
     */
    @Bean(destroyMethod = "")
    public ListeningExecutorService assignmentRetrieverListenableExecutor(
            @Qualifier("assignmentRetrieverExecutor") ExecutorService assignmentRetrieverExecutor) {
        // The decorator wraps the same pool. The empty destroyMethod stops Spring from inferring a
        // close or shutdown method here, so the pool is shut down once, by its own bean.
        return MoreExecutors.listeningDecorator(assignmentRetrieverExecutor);
    }
}
