/*
 * Hands out thread pools for running bot record steps: one priority-queued pool per bot source,
 * held in a map until invalidated, and one FIFO pool per root run and step for steps with no
 * source, held in an expiring cache. getExecutorBySourceId picks or builds the pool and then, on
 * every call, resizes it from the current product license. Pool size therefore follows the license
 * and source settings at lookup time. The invalidate methods drop pools so that the next lookup
 * builds a fresh one. init must run before any anonymous lookup, since it builds the cache.
 */
package com.dorsadex.service.machine;

import com.zallero.crowdcontrol.webharvest.CampaignDto;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.MachineCampaignSource;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.usecase.IMachineConfigService;
import com.zallero.requester.service.usecase.IMachineSourceService;
import com.zallero.requester.service.usecase.MachineConfigTagUsage;
import com.zallero.dorsadex.model.product.ProductLicenseContextHolder;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dorsadex.service.machine.comparator.RecordProcessThreadComparator;
import com.dorsadex.service.properties.JobProperties;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BotRecordExecutorRegistry {
	private static final Logger logger = LoggerFactory.getLogger(BotRecordExecutorRegistry.class);

	private final IMachineSourceService sourceService;
	private final JobProperties jobProperties;
	private final IMachineConfigService machineConfigService;
	private final ICampaignService campaignService;

	@Autowired
	public BotRecordExecutorRegistry(IMachineSourceService sourceService,
									 JobProperties jobProperties,
									 ICampaignService campaignService,
									 IMachineConfigService machineConfigService) {
		this.sourceService = sourceService;
		this.jobProperties = jobProperties;
		this.campaignService = campaignService;
		this.machineConfigService = machineConfigService;
	}

	/**
	 * Keyed by source id; computeIfAbsent makes concurrent first lookups for the same source share
	 * one executor.
	 */
	private Map<Long, ExecutorService> sourceExecutors = new ConcurrentHashMap<>();
	private LoadingCache<String, ExecutorService> anonymousExecutors;

	@PostConstruct
	protected void init() {
		// Entries idle for three hours expire; on expiry or invalidation the listener calls
		// shutdown, which refuses new tasks but lets queued ones finish.
		anonymousExecutors = CacheBuilder.newBuilder()
			.expireAfterAccess(3, TimeUnit.HOURS)
			.removalListener((RemovalNotification<String, ExecutorService> notification) -> notification.getValue().shutdown())
			.build(new CacheLoader<String, ExecutorService>() {
				public ExecutorService load(String key) {
					return createAnonymousExecutor(key);
				}
			});
	}

	public void invalidateSourceExecutor(Long sourceId) {
		// Only drops the mapping; the next lookup for this source calls createBotSourceExecutor
		// again and picks up the source's current thread count and priority flag.
		sourceExecutors.remove(sourceId);
		logger.debug("Invalidated executor for bot source {}", sourceId);
	}

	public void invalidateAnonymousExecutor(Run run) {
		// A run without a campaign map yields the literal suffix "null", e.g. root UUID "r1" gives
		// key "r1/null", while map id 5 gives "r1/5".
		String suffix = run.getCampaignMap() == null ? "null" : "" + run.getCampaignMap().getId();
		String key = run.getRootRunUUID() + "/" + suffix;
		anonymousExecutors.invalidate(key);
		logger.debug("Invalidated anonymous bot source executor {}", key);
	}

	public ExecutorService getExecutorBySourceId(BotRecordExecutionContext context) {
		CampaignDto campaignDto = context.getCurrentStepDto();
		Long sourceId = campaignDto.getSource().getId();
		ExecutorService executor;
		if (sourceId == null) {
			// Steps without a source get one pool per root run and step, e.g. key "r1/42" for step
			// 42 of root run r1.
			String key = context.getRunDto().getRootRunUuid() + "/" + context.getCurrentStepId();
			try {
				executor = anonymousExecutors.get(key);
				processExpressLicense(context.getCurrentStepDto().getCampaignId(), (ThreadPoolExecutor) executor, jobProperties.getDefaultSourceThreadPoolSize());
			} catch (ExecutionException e) {
				// Loader failures arrive wrapped in ExecutionException and are rethrown unchecked,
				// naming the step.
				throw new IllegalArgumentException("Failed to create executor for step " + context.getCurrentStepId());
			}
		} else {
			executor = sourceExecutors.computeIfAbsent(sourceId, this::createBotSourceExecutor);
			MachineCampaignSource source = sourceService.getById(sourceId);
			// The source is fetched again rather than taken from the cached executor, so an
			// express pro pool is resized to the source's current thread count.
			processExpressLicense(context.getCurrentStepDto().getCampaignId(), (ThreadPoolExecutor) executor, source.getThreadCount());
		}
		return executor;
	}

	private static final Set<String> RPA_USAGE_PLUGINS = ImmutableSet.of(
			"robotics-flow", "robot", "selenium-flow", "selenium"
	);

	/**
	 * For express-only licenses selenium/RPA steps are executed in a single thread;
	 * for express pro licenses the pool is resized to the given size.
	 *
	 * @param campaignId                  step campaign
	 * @param executor                    thread executor
	 * @param defaultSourceThreadPoolSize pool size used for express pro licenses
	 */
	private void processExpressLicense(Long campaignId, ThreadPoolExecutor executor, int defaultSourceThreadPoolSize) {
		if (ProductLicenseContextHolder.hasOnlyExpressType()) {
			Campaign campaign = campaignService.fetchByIdExclusive(campaignId);
			// Tags are checked in set order, and the stream stops at the first tag with any usage,
			// so later tags are not queried once one matches.
			final Optional<List<MachineConfigTagUsage>> usages = RPA_USAGE_PLUGINS.stream()
					.map(tag -> machineConfigService.findTagUsages(campaign.getMachineConfig().getUuid(), tag))
					.filter(machineConfigTagUsages -> !machineConfigTagUsages.isEmpty())
					.findFirst();

			if (usages.isPresent()) {
				// Core is lowered before max so that core never exceeds max.
				executor.setCorePoolSize(1);
				executor.setMaximumPoolSize(1);
			}
		} else if (ProductLicenseContextHolder.hasExpressProType()) {
			// Max is raised first when growing and core is lowered first when shrinking, because
			// ThreadPoolExecutor rejects a core above max.
			if (defaultSourceThreadPoolSize > executor.getMaximumPoolSize()) {
				executor.setMaximumPoolSize(defaultSourceThreadPoolSize);
				executor.setCorePoolSize(defaultSourceThreadPoolSize);
			} else {
				executor.setCorePoolSize(defaultSourceThreadPoolSize);
				executor.setMaximumPoolSize(defaultSourceThreadPoolSize);
			}
		}
	}

	private ExecutorService createAnonymousExecutor(String key) {
		int threads = jobProperties.getDefaultSourceThreadPoolSize();
		logger.debug("Created anonymous thread pool {}", key);
		// The doubled percent leaves a literal %d for ThreadFactoryBuilder to fill with a
		// per-factory counter, e.g. key "r1/42" gives threads "executor-run-r1/42-0",
		// "executor-run-r1/42-1".
		String threadNameFormat = String.format("executor-run-%s-%%d", key);
		ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat(threadNameFormat).build();
		BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
		// Core equals max and the queue is unbounded, so extra tasks wait in FIFO order instead of
		// adding threads.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 5L, TimeUnit.SECONDS, queue, threadFactory);
		// Even core threads die after 5 idle seconds, so an idle pool sitting in the cache holds
		// no threads.
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}

	private ExecutorService createBotSourceExecutor(Long sourceId) {
		MachineCampaignSource source = sourceService.getById(sourceId);
		int numThreads = source.getThreadCount();
		Comparator<Runnable> comparator = new RecordProcessThreadComparator(source.isPrioritizeEarlierRuns());
		// Queued tasks run in the order RecordProcessThreadComparator sets from the source's
		// prioritize-earlier-runs flag. The capacity is only an initial size, since the queue
		// grows without bound. A thread count below 1 makes this queue or the pool constructor
		// throw IllegalArgumentException.
		BlockingQueue<Runnable> queue = new PriorityBlockingQueue<>(numThreads, comparator);
		ThreadFactory threadFactory = getNamedThreadFactory(source);
		ThreadPoolExecutor executor = new ThreadPoolExecutor(numThreads, numThreads, 5L, TimeUnit.SECONDS, queue, threadFactory);
		executor.allowCoreThreadTimeOut(true);
		logger.debug("Created executor for bot source {} using {} threads", sourceId, numThreads);
		return executor;
	}

	private ThreadFactory getNamedThreadFactory(MachineCampaignSource source) {
		// Source id 7 gives threads named "source-7-thread-0", "source-7-thread-1" and so on.
		String threadNameFormat = String.format("source-%d-thread-%%d", source.getId());
		return new ThreadFactoryBuilder().setNameFormat(threadNameFormat).build();
	}


}
