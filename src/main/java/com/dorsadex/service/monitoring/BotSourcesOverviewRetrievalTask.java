/*
 * A Hazelcast callable that reports, for one cluster member, how many bot record executions per
 * source are queued, writing results or running. It reads the execution monitor's running-task map
 * twice. The first pass groups contexts by shared source id and looks up each source for its
 * thread count and name. The second pass picks runs whose first context has no source id and
 * reports them as anonymous sources with the default pool size. An optional source UUID filter
 * narrows the output, and gatherHitStats adds per-record timing details.
 */
package com.dorsadex.service.monitoring;

import com.zallero.crowdcontrol.webharvest.RunDto;
import com.zallero.requester.model.MachineCampaignSource;
import com.zallero.requester.service.usecase.IMachineSourceService;
import com.hazelcast.spring.context.SpringAware;
import com.dorsadex.service.machine.BotRecordExecutionContext;
import com.dorsadex.service.machine.BotRecordExecutionMonitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Hazelcast task, that gathers bot source and associated run task statistics
 */
@SpringAware
@Component
@Scope("prototype")
public class BotSourcesOverviewRetrievalTask implements Callable<List<BotSourceMonitoringInfoDTO>>, Serializable {

	/**
	 * These prefixes build the reported UUIDs: the run UUID for anonymous sources, or the numeric
	 * id for shared ones. For example, source 42 becomes "shared-source-42", and the filter is
	 * compared against these strings.
	 */
	private static final String ANONYMOUS_SOURCE_PREFIX = "anonymous-source-";
	private static final String SHARED_SOURCE_PREFIX = "shared-source-";
	@Autowired
	private transient IMachineSourceService machineSourceService;
	@Autowired
	private transient BotRecordExecutionMonitor botRecordExecutionMonitor;
	@Value("${bot.source.thread.pool.size.default}")
	private transient int defaultThreadPoolSize;

	/**
	 * Only the filter and the flag travel with the serialized task; a null filter reports every
	 * source.
	 */
	private final String sourceUuidFilter;
	private final boolean gatherHitStats;

	public BotSourcesOverviewRetrievalTask(boolean gatherHitStats) {
		this(null, gatherHitStats);
	}

	public BotSourcesOverviewRetrievalTask(String sourceUuid, boolean gatherHitStats) {
		this.sourceUuidFilter = sourceUuid;
		this.gatherHitStats = gatherHitStats;
	}

	/**
	 * Shared-source DTOs come first in the result, followed by the anonymous ones.
	 */
	@Override
	public List<BotSourceMonitoringInfoDTO> call() throws Exception {
		final List<BotSourceMonitoringInfoDTO> sharedSources = createDtosForSharedSources();
		final List<BotSourceMonitoringInfoDTO> anonSources = createDtosForAnonymousSources();
		final List<BotSourceMonitoringInfoDTO> res = new ArrayList<>(sharedSources);
		res.addAll(anonSources);

		return res;
	}

	private List<BotSourceMonitoringInfoDTO> createDtosForAnonymousSources() {
		final List<BotSourceMonitoringInfoDTO> res = new ArrayList<>();

		final Map<Long, List<BotRecordExecutionContext>> runningTasks = botRecordExecutionMonitor.getRunningTasks();

		final Map<Long, List<BotRecordExecutionContext>> anonymousRunningTasks = new HashMap<>();
		for (Entry<Long, List<BotRecordExecutionContext>> entry : runningTasks.entrySet()) {
			// Only the first context decides whether a run is anonymous, and runs with empty
			// context lists are skipped.
			if (!entry.getValue().isEmpty()
					&& entry.getValue().get(0).getCurrentStepDto().getSource().getId() == null) {
				anonymousRunningTasks.put(entry.getKey(), entry.getValue());
			}
		}

		for (Entry<Long, List<BotRecordExecutionContext>> entry : anonymousRunningTasks.entrySet()) {
			final List<BotRecordExecutionContext> runRecordContextList = entry.getValue();
			// The run is taken from the first context, and every context in the entry is counted
			// under it.
			final RunDto run = runRecordContextList.get(0).getRunDto();

			final String sourceUuid = ANONYMOUS_SOURCE_PREFIX + run.getUuid();
			if (sourceUuidFilter != null && !sourceUuid.equals(sourceUuidFilter)) {
				continue;
			}

			// No id or name is set, so both are omitted from JSON; the thread count is the
			// configured default.
			final BotSourceMonitoringInfoDTO sourceDto = new BotSourceMonitoringInfoDTO(sourceUuid,
					defaultThreadPoolSize);

			addRunThreadsToSourceDto(sourceDto, run, runRecordContextList);

			res.add(sourceDto);
		}

		return res;
	}

	private List<BotSourceMonitoringInfoDTO> createDtosForSharedSources() {
		final Map<Long, List<BotRecordExecutionContext>> runningTasks = botRecordExecutionMonitor.getRunningTasks();
		// Flattens the contexts of all runs and groups those with a non-null source id by that id,
		// so several runs on one source merge into a single DTO.
		final Map<Long, List<BotRecordExecutionContext>> sourceRecordContextsIndex = runningTasks.values().stream()
				.flatMap(Collection::stream).filter(ctx -> ctx.getCurrentStepDto().getSource().getId() != null)
				.collect(Collectors.groupingBy(ctx -> ctx.getCurrentStepDto().getSource().getId()));

		final List<BotSourceMonitoringInfoDTO> res = new ArrayList<>();
		for (Entry<Long, List<BotRecordExecutionContext>> sourceEntry : sourceRecordContextsIndex.entrySet()) {
			final Long sourceId = sourceEntry.getKey();
			final String uuid = SHARED_SOURCE_PREFIX + sourceId;
			// The filter is checked before the service lookup, so skipped sources cost no getById
			// call.
			if (sourceUuidFilter != null && !uuid.equals(sourceUuidFilter)) {
				continue;
			}

			final MachineCampaignSource source = machineSourceService.getById(sourceId);

			final BotSourceMonitoringInfoDTO sourceDto = new BotSourceMonitoringInfoDTO(uuid, source.getThreadCount());
			sourceDto.setId(sourceId);
			sourceDto.setName(source.getName());

			// Groups the source's contexts per run with RunDto as the map key, so the grouping
			// follows RunDto's equality.
			final Map<RunDto, List<BotRecordExecutionContext>> runRecordContextIndex = sourceEntry.getValue().stream()
					.collect(Collectors.groupingBy(BotRecordExecutionContext::getRunDto));

			for (Entry<RunDto, List<BotRecordExecutionContext>> runEntry : runRecordContextIndex.entrySet()) {
				final RunDto run = runEntry.getKey();
				addRunThreadsToSourceDto(sourceDto, run, runEntry.getValue());
			}

			res.add(sourceDto);
		}

		return res;
	}

	/**
	 * Each status goes into one bucket. QUEUED is counted as queued, WRITE_RESULTS as
	 * waiting-write, and RUNNING, EXECUTED, FAILED and STOPPED as running. The count goes up every
	 * time, but a detail entry is added only when gatherHitStats is set. Any other status throws
	 * IllegalStateException, which fails the whole call.
	 */
	private void addRunThreadsToSourceDto(final BotSourceMonitoringInfoDTO sourceDto, RunDto run,
			List<BotRecordExecutionContext> runRecordContextList) {
		for (BotRecordExecutionContext recordCtx : runRecordContextList) {

			switch (recordCtx.getExecutionStatus()) {
				case QUEUED:
					sourceDto.incQueuedTaskCount();
					if (gatherHitStats) {
						sourceDto.addQueuedTaskInfo(createTaskInfo(run, recordCtx));
					}
					break;
				case WRITE_RESULTS:
					sourceDto.incWaitingWriteTaskCount();
					if (gatherHitStats) {
						sourceDto.addWaitingWriteTaskInfo(createTaskInfo(run, recordCtx));
					}
					break;
				case RUNNING:
				case EXECUTED:
				case FAILED:
				case STOPPED:
					sourceDto.incRunningTaskCount();
					if (gatherHitStats) {
						sourceDto.addRunningTaskInfo(createTaskInfo(run, recordCtx));
					}
					break;
				default:
					throw new IllegalStateException("Unknown record execution status " + recordCtx.getExecutionStatus());
			}
		}
	}

	/**
	 * Both durations are in milliseconds and are measured against one captured "now". For a record
	 * created at 1000, started at 4000 and read at 10000, queueTime is 9000 and executionTime is
	 * 6000. executionTime stays null if the record has not started.
	 */
	private BotTaskMonitoringInfoDTO createTaskInfo(RunDto run, BotRecordExecutionContext recordContext) {
		final BotTaskMonitoringInfoDTO taskInfo = new BotTaskMonitoringInfoDTO(run.getUuid(), run.getRootRunUuid());
		taskInfo.setHitUuid(recordContext.getOriginalHitUuid());
		final long now = new Date().getTime();
		taskInfo.setQueueTime(now - recordContext.getCreateDate().getTime());
		if (recordContext.getStartDate() != null) {
			taskInfo.setExecutionTime(now - recordContext.getStartDate().getTime());
		}
		return taskInfo;
	}

}
