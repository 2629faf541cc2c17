package com.zallero.requester.model.workers;

/**
 * Statistics of one worker in a run.
 */
public class WorkerStatisticsDTO extends BaseWorkerStatistics {

	/**
	 * Adds no fields; this version covers only the subclass's own serialized form.
	 */
	private static final long serialVersionUID = 1L;
}
