/*
 * Builds the thread pools for bot execution and bp work as Spring beans, sizing three of them from
 * the injected property classes. The striped executor gets the Hazelcast instance and two
 * Hazelcast locks through setters before the bean is returned. MetricsConfig looks up the bot
 * results executor by the qualifier botResultsHandlerExecutor. The instance task executor is
 * prototype scoped, so each injection point gets its own pool.
 */
package com.dorsadex.service.config;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;
import com.dorsadex.concurrency.stripes.DistStripedExecutorService;
import com.dorsadex.service.properties.BPExecutorProperties;
import com.dorsadex.service.properties.BotExecutionProperties;
import com.dorsadex.utils.logger.ConfigLogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.hibernate.search.util.impl.Executors;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.concurrent.ThreadPoolExecutorFactoryBean;

/**
 * Configuration for bot execution & bp related executors.
 */
@Configuration
public class ExecutorConfig {
    private static final Logger logger = ConfigLogger.logger;

    @Autowired
    private BPExecutorProperties bpExecutorProperties;
    @Autowired
    private HazelcastInstance hazelcastInstance;
    /**
     * When there is more than one ILock bean, Spring picks the one whose bean name matches the
     * field name, so renaming these two fields changes which lock is injected.
     */
    @Autowired
    private ILock taskListModificationLock;
    @Autowired
    private ILock stripedExecutorInternalLock;
    @Autowired
    private BotExecutionProperties botExecutionProperties;

    @Bean
    public ThreadPoolExecutorFactoryBean assignmentRetrieverExecutor() {
        // Core and max size are equal, which gives a fixed-size pool.
        // ThreadPoolExecutorFactoryBean creates the executor when it is initialized and exposes it
        // as the bean.
        final int assignmentRetrieverPoolSize = bpExecutorProperties.getAssignmentRetrieverPoolSize();
        logger.info("Start assignment retriever executor with pool size: {}", assignmentRetrieverPoolSize);

        final ThreadPoolExecutorFactoryBean threadPoolExecutorFactoryBean = new ThreadPoolExecutorFactoryBean();
        threadPoolExecutorFactoryBean.setThreadNamePrefix("assignment-retriever-");
        threadPoolExecutorFactoryBean.setCorePoolSize(assignmentRetrieverPoolSize);
        threadPoolExecutorFactoryBean.setMaxPoolSize(assignmentRetrieverPoolSize);
        return threadPoolExecutorFactoryBean;
    }

    /**
     * @return distributed striped executor service for bp step transitions
     */
    @Bean
    public DistStripedExecutorService distStripedExecutorService() {
        final DistStripedExecutorService service = new DistStripedExecutorService(bpExecutorProperties.getBpStepTransitionPoolSize(), "bp-striped-%d");
        service.setTaskListModificationLock(taskListModificationLock);
        service.setHzInstance(hazelcastInstance);
        service.setLock(stripedExecutorInternalLock);
        return service;
    }

    /**
     * @return customized executor for handling asynchronous bot results.
     */
    @Bean
    @Qualifier("botResultsHandlerExecutor")
    public ThreadPoolExecutor botResultsHandlerExecutor() {
        final ThreadFactory threadFactory = new ThreadFactoryBuilder()
                .setNameFormat("bot-results-handler-%d")
                .build();
        final int poolSize = botExecutionProperties.getBotResultsHandlerPoolSize();
        // The queue is bounded. With pool size 4 and queue size 100, the 105th task still pending
        // goes to BlockPolicy, which makes the submitting thread wait for space instead of
        // dropping the task.
        final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>(
                botExecutionProperties.getPendingWriteQueueSize()
        );

        final ThreadPoolExecutor resultHandlingExecutor = new ThreadPoolExecutor(poolSize, poolSize, 5L, TimeUnit.SECONDS, queue, threadFactory, new Executors.BlockPolicy());
        // Core threads also end after 5 seconds idle, so an idle pool holds no threads. This
        // setting needs a positive keep-alive, which 5 seconds meets.
        resultHandlingExecutor.allowCoreThreadTimeOut(true);
        return resultHandlingExecutor;
    }

    /**
     * A service to run instance tasks.
     * A new cached thread pool is created for each injection; idle threads are reused.
     */
    @Bean
    @Scope("prototype")
    public ExecutorService instanceTaskExecutorService() {
        // Threads are created on demand without limit and end after 60 seconds idle. Spring does
        // not run destruction callbacks for prototype beans, so these pools are not shut down by
        // the container.
        return java.util.concurrent.Executors.newCachedThreadPool();
    }
}
