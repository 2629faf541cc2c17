package com.zallero.crowdcontrol.mturk;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Outcome of messaging workers: who got the message, who is no longer active on the marketplace and the error
 * text for each worker who did not get it.
 */
public class NotifyWorkersServiceResult {

	/**
	 * Insertion-ordered, so workers keep the order they were added in. Adding the same worker
	 * twice keeps one entry, and a later error text replaces an earlier one.
	 */
	private final Set<String> notifiedWorkerIds = new LinkedHashSet<>();
	private final Set<String> inactiveWorkerIds = new LinkedHashSet<>();
	private final Map<String, String> errorMessages = new LinkedHashMap<>();

	public Set<String> getNotifiedWorkerIds() {
		return notifiedWorkerIds;
	}

	public Set<String> getInactiveWorkerIds() {
		return inactiveWorkerIds;
	}

	public Map<String, String> getErrorMessages() {
		return errorMessages;
	}

	/**
	 * A new result holding the workers and errors of both results; on the same worker the other result's error wins.
	 */
	public NotifyWorkersServiceResult merge(NotifyWorkersServiceResult other) {
		// Neither input is changed. A null other gives a plain copy of this result.
		NotifyWorkersServiceResult merged = new NotifyWorkersServiceResult();
		merged.notifiedWorkerIds.addAll(notifiedWorkerIds);
		merged.inactiveWorkerIds.addAll(inactiveWorkerIds);
		merged.errorMessages.putAll(errorMessages);
		if (other != null) {
			merged.notifiedWorkerIds.addAll(other.notifiedWorkerIds);
			merged.inactiveWorkerIds.addAll(other.inactiveWorkerIds);
			merged.errorMessages.putAll(other.errorMessages);
		}
		return merged;
	}
}
