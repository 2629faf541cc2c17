package com.zallero.mturk.date;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * A union of time intervals: overlapping or touching intervals are merged as they are added, so
 * the total duration counts every moment once.
 */
public class Intervals {

	/** start millis to end millis, disjoint and not touching */
	private final TreeMap<Long, Long> intervals = new TreeMap<>();

	/**
	 * Adds the interval from start to end; an interval with a missing bound or ending before it
	 * starts is ignored.
	 */
	public synchronized void add(Date start, Date end) {
		// A zero-length interval (start equal to end) is kept and adds no seconds; only a reversed
		// one is dropped.
		if (start == null || end == null || end.before(start)) {
			return;
		}
		long from = start.getTime();
		long to = end.getTime();
		Map.Entry<Long, Long> before = intervals.floorEntry(from);
		// Uses >= so an interval that ends exactly where this one starts is merged into it, not
		// kept beside it.
		if (before != null && before.getValue() >= from) {
			from = before.getKey();
			to = Math.max(to, before.getValue());
		}
		Map.Entry<Long, Long> next = intervals.ceilingEntry(from);
		while (next != null && next.getKey() <= to) {
			to = Math.max(to, next.getValue());
			intervals.remove(next.getKey());
			// Looks again from the merged start after each removal, since the removed entry may
			// have been the one just found.
			next = intervals.ceilingEntry(from);
		}
		intervals.put(from, to);
	}

	/**
	 * @return the whole seconds covered by the intervals
	 */
	public synchronized long toDurationSeconds() {
		long millis = 0L;
		for (Map.Entry<Long, Long> interval : intervals.entrySet()) {
			millis += interval.getValue() - interval.getKey();
		}
		// Integer division drops the part second: 1999 ms gives 1.
		return millis / 1000L;
	}
}
