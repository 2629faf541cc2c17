package com.dorsadex.utils.thread;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.function.Consumer;

/**
 * Per-thread allocation counters of the JVM.
 */
public final class ThreadMonitoringUtils {

	private ThreadMonitoringUtils() {
	}

	/**
	 * @return the bytes the current thread has allocated since it started, or 0 when the JVM does
	 *         not count them
	 */
	public static long getCurrentThreadAllocatedBytes() {
		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		// The allocation counter exists only on the com.sun.management variant of the bean. Any
		// other bean yields 0.
		if (threadMXBean instanceof com.sun.management.ThreadMXBean) {
			com.sun.management.ThreadMXBean bean = (com.sun.management.ThreadMXBean) threadMXBean;
			if (bean.isThreadAllocatedMemorySupported() && bean.isThreadAllocatedMemoryEnabled()) {
				return bean.getThreadAllocatedBytes(Thread.currentThread().getId());
			}
		}
		return 0L;
	}

	/**
	 * Runs the work and hands the bytes allocated on this thread meanwhile to the callback, also
	 * when the work throws.
	 */
	public static void executeWithAllocatedMemoryCallback(Runnable runnable, Consumer<Long> allocationCallback) {
		long initialAllocation = getCurrentThreadAllocatedBytes();
		try {
			runnable.run();
		} finally {
			// When counting is off, both readings are 0, so the callback receives 0.
			allocationCallback.accept(getCurrentThreadAllocatedBytes() - initialAllocation);
		}
	}
}
