/*
 * Monitoring snapshot of one bot source: its UUID and thread count, an optional id and name, and
 * counts plus optional detail lists for running, waiting-to-write and queued tasks. The caller
 * updates counters and lists separately, so a count can be larger than its list when details are
 * not gathered.
 */
package com.dorsadex.service.monitoring;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * NON_NULL leaves out id and name while they are unset; the int counters and the empty lists are
 * still written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BotSourceMonitoringInfoDTO implements Serializable {
	private final String uuid;
	private final int threads;
	private Long id;
	private String name;

	/**
	 * These counters change only through the inc methods and are not computed from the list sizes.
	 */
	private int runningTaskCount;
	private int waitingWriteTaskCount;
	private int queuedTaskCount;

	private List<BotTaskMonitoringInfoDTO> runningTasks = new ArrayList<>();
	private List<BotTaskMonitoringInfoDTO> waitingWriteTasks = new ArrayList<>();
	private List<BotTaskMonitoringInfoDTO> queuedTasks = new ArrayList<>();

	public BotSourceMonitoringInfoDTO(String uuid, int threads) {
		this.uuid = uuid;
		this.threads = threads;
	}

	public String getUuid() {
		return uuid;
	}

	public int getThreads() {
		return threads;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addRunningTaskInfo(BotTaskMonitoringInfoDTO taskInfo) {
		runningTasks.add(taskInfo);
	}

	public void addWaitingWriteTaskInfo(BotTaskMonitoringInfoDTO taskInfo) {
		waitingWriteTasks.add(taskInfo);
	}

	public void addQueuedTaskInfo(BotTaskMonitoringInfoDTO taskInfo) {
		queuedTasks.add(taskInfo);
	}

	/**
	 * Returns the DTO's own list, so changes made by the caller show up in this object.
	 */
	public List<BotTaskMonitoringInfoDTO> getRunningTasks() {
		return runningTasks;
	}

	public List<BotTaskMonitoringInfoDTO> getWaitingWriteTasks() {
		return waitingWriteTasks;
	}

	public List<BotTaskMonitoringInfoDTO> getQueuedTasks() {
		return queuedTasks;
	}

	public void incRunningTaskCount() {
		++runningTaskCount;
	}

	public void incWaitingWriteTaskCount() {
		++waitingWriteTaskCount;
	}

	public void incQueuedTaskCount() {
		++queuedTaskCount;
	}

	public int getRunningTaskCount() {
		return runningTaskCount;
	}

	public int getWaitingWriteTaskCount() {
		return waitingWriteTaskCount;
	}

	public int getQueuedTaskCount() {
		return queuedTaskCount;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

}
