package com.dorsadex.utils.thread;

/**
 * Runs work on the current thread under a given name, so thread dumps and logs show what the
 * thread is doing; the former name is restored afterwards.
 */
public final class NamedThreadTemplate {

	private NamedThreadTemplate() {
	}

	public static void executeWithNamedThread(String threadName, Runnable runnable) {
		Thread thread = Thread.currentThread();
		String originalName = thread.getName();
		thread.setName(threadName);
		try {
			runnable.run();
		} finally {
			// Restored even when the work throws, so a pooled thread does not keep the name.
			thread.setName(originalName);
		}
	}
}
