package com.zallero.crowdcontrol.webharvest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

/**
 * Pool of bot workers per worker prefix. A worker taken from the pool is used by one writer at a time and
 * goes back to the pool when the writer is done; a new worker is made when none is free.
 */
@Component
public class MachineWorkerPool {

	/**
	 * Holds the free workers per prefix. The counters hold the last number handed out for each
	 * prefix.
	 */
	private final Map<String, ConcurrentLinkedDeque<WorkerDto>> freeWorkers = new ConcurrentHashMap<>();
	private final Map<String, AtomicInteger> counters = new ConcurrentHashMap<>();

	public WorkerDto getWorker(String workerPrefix) throws Exception {
		if (workerPrefix == null) {
			throw new IllegalArgumentException("Worker prefix is required");
		}
		// A free worker is reused first, so a new one is made only when every existing worker is
		// taken.
		WorkerDto worker = queue(workerPrefix).pollFirst();
		if (worker == null) {
			// Numbers start at 1 for each prefix: "bot" gives "bot1", then "bot2", and so on.
			// Numbers are never reused, even after workers are returned.
			int number = counters.computeIfAbsent(workerPrefix, k -> new AtomicInteger()).incrementAndGet();
			worker = new WorkerDto(workerPrefix + number);
		}
		return worker;
	}

	public void returnWorker(String workerPrefix, WorkerDto worker) {
		if (workerPrefix != null && worker != null) {
			// The worker goes to the front, so the most recently returned one is handed out next.
			// Null arguments are ignored.
			queue(workerPrefix).offerFirst(worker);
		}
	}

	private ConcurrentLinkedDeque<WorkerDto> queue(String workerPrefix) {
		return freeWorkers.computeIfAbsent(workerPrefix, k -> new ConcurrentLinkedDeque<>());
	}
}
