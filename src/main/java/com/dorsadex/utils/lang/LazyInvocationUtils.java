/*
 * Wraps a supplier so its value is computed on first use under a lock and then served from a
 * field; the default-value variant wraps the supplier again before memoizing.
 */
package com.dorsadex.utils.lang;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Suppliers that compute their value on the first {@code get()} only and keep it.
 */
public final class LazyInvocationUtils {

	private static final Logger logger = LoggerFactory.getLogger(LazyInvocationUtils.class);

	private LazyInvocationUtils() {
	}

	public static <T> Supplier<T> invokeLazilyWithMemoization(Supplier<T> supplier) {
		return new MemoizingSupplier<>(supplier);
	}

	/**
	 * As {@link #invokeLazilyWithMemoization(Supplier)}, giving the default value when the
	 * supplier fails or gives null.
	 */
	public static <T> Supplier<T> invokeLazilyWithMemoizationAndDefaultValue(final Supplier<T> supplier,
			final T defaultValue) {
		return new MemoizingSupplier<>(() -> {
			try {
				T value = supplier.get();
				return value != null ? value : defaultValue;
			} catch (RuntimeException e) {
				logger.warn("Lazy value could not be computed, the default is used", e);
				return defaultValue;
			}
		});
	}

	private static final class MemoizingSupplier<T> implements Supplier<T> {

		private final Supplier<T> delegate;

		/**
		 * Volatile and written after value, so a thread that sees it true also sees the value
		 * without locking.
		 */
		private volatile boolean computed;

		private T value;

		MemoizingSupplier(Supplier<T> delegate) {
			this.delegate = delegate;
		}

		@Override
		public T get() {
			if (!computed) {
				synchronized (this) {
					if (!computed) {
						// If the delegate throws, computed stays false and the next get tries
						// again; a null result is kept like any other.
						value = delegate.get();
						computed = true;
					}
				}
			}
			return value;
		}

		@Override
		public String toString() {
			// Printing the supplier triggers the computation.
			return String.valueOf(get());
		}
	}
}
