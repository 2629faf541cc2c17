package com.zallero.dorsadex.utils.math;

import java.util.Arrays;

/**
 * Statistics of samples. An empty sample gives 0.
 */
public final class MathUtils {

	private MathUtils() {
	}

	/**
	 * @return the middle value; for an even count the mean of the two middle values (rounded down)
	 */
	public static long getMedian(long[] values) {
		if (values == null || values.length == 0) {
			return 0L;
		}
		// A copy is sorted, so the caller's array keeps its order.
		long[] sorted = values.clone();
		Arrays.sort(sorted);
		int middle = sorted.length / 2;
		// Example: {4, 1, 3, 2} sorts to {1, 2, 3, 4}, whose middle values give (2 + 3) / 2 = 2.
		return sorted.length % 2 == 1 ? sorted[middle] : (sorted[middle - 1] + sorted[middle]) / 2;
	}

	public static double getMedian(double[] values) {
		if (values == null || values.length == 0) {
			return 0D;
		}
		double[] sorted = values.clone();
		Arrays.sort(sorted);
		int middle = sorted.length / 2;
		// Here the two middle values are averaged without rounding, so {1, 2, 3, 4} gives 2.5.
		return sorted.length % 2 == 1 ? sorted[middle] : (sorted[middle - 1] + sorted[middle]) / 2D;
	}

	/**
	 * @return the smallest value that at least 90 percent of the values do not exceed (nearest rank)
	 */
	public static long getPercentile90(long[] values) {
		if (values == null || values.length == 0) {
			return 0L;
		}
		long[] sorted = values.clone();
		Arrays.sort(sorted);
		return sorted[percentile90Index(sorted.length)];
	}

	public static double getPercentile90(double[] values) {
		if (values == null || values.length == 0) {
			return 0D;
		}
		double[] sorted = values.clone();
		Arrays.sort(sorted);
		return sorted[percentile90Index(sorted.length)];
	}

	/**
	 * @return the arithmetic mean, rounded down
	 */
	public static long getMeanValue(long[] values) {
		if (values == null || values.length == 0) {
			return 0L;
		}
		long sum = 0L;
		for (long value : values) {
			sum += value;
		}
		// Integer division drops the fraction: {1, 2} gives 1.
		return sum / values.length;
	}

	public static double getMeanValue(double[] values) {
		if (values == null || values.length == 0) {
			return 0D;
		}
		double sum = 0D;
		for (double value : values) {
			sum += value;
		}
		return sum / values.length;
	}

	private static int percentile90Index(int count) {
		// Nearest rank: ceil(0.9 · n) − 1. Example: n = 10 gives index 8, the ninth value; n = 1
		// gives index 0, the only value.
		return Math.max(0, (int) Math.ceil(0.9D * count) - 1);
	}
}
