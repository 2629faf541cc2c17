package com.zallero.objective.model;

import com.zallero.requester.model.CustomQualification;
import com.zallero.requester.model.QualificationRequirement;
import com.zallero.requester.model.workers.BaseWorkerStatistics;
import com.zallero.requester.util.QualificationUtil;
import com.zallero.dorsadex.utils.math.MathUtils;
import com.google.common.primitives.Longs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static helpers that turn rule context data into statistics and qualification lookups; the
 * private constructor keeps it from being instantiated.
 */
public class RuleContextUtils {

	private RuleContextUtils() {
	}

	/**
	 * Median of the positive response times only; zero or negative entries are dropped first, so
	 * an input of [0, 5, 3, -1] gives the median of [5, 3].
	 */
	public static long getTimeMedian(List<Integer> responseTimes) {
		List<Long> spentTimes = new ArrayList<>();
		for (Integer timeSpent : responseTimes) {
			// Auto-unboxing here throws NullPointerException if the list holds a null element.
			if (timeSpent > 0) {
				spentTimes.add(Long.valueOf(timeSpent));
			}
		}

		long[] timeValues = Longs.toArray(spentTimes);
		return calculateMedian(timeValues);
	}

	/**
	 * Median computed after cutting off values at or above the 90th percentile of the positive
	 * times.
	 */
	public static long getTimeMedian90(List<Integer> responseTimes) {
		List<Long> resultTimes = getBelowPercentile90Values(responseTimes);
		return calculateMedian(Longs.toArray(resultTimes));
	}

	/**
	 * Mean computed after cutting off values at or above the 90th percentile of the positive
	 * times.
	 */
	public static long getMeanValue90(List<Integer> responseTimes) {
		List<Long> resultTimes = getBelowPercentile90Values(responseTimes);
		return calculateMeanValue(Longs.toArray(resultTimes));
	}

	/**
	 * Leaves only those values that fall below 90-percentile threshold and
	 * returns the resulting collection back to the caller.
	 * 
	 * This way we remove values that differ greatly from each other and can
	 * spoil statistical results
	 * 
	 * @param responseTimes
	 *            - collection storing worker/assignment responses
	 * @return filtered pool of elements
	 */
	private static List<Long> getBelowPercentile90Values(List<Integer> responseTimes) {
		List<Long> spentTimes = new ArrayList<>();
		for (Integer timeSpent : responseTimes) {
			if (timeSpent > 0) {
				spentTimes.add(Long.valueOf(timeSpent));
			}
		}

		long[] timeValues = Longs.toArray(spentTimes);
		// The cut is strict, so every value equal to the percentile is dropped along with those
		// above it.
		long percentile90 = calculatePercentile90(timeValues);

		List<Long> resultTimes = new ArrayList<Long>();
		for (long timeValue : timeValues) {
			if (timeValue < percentile90) {
				resultTimes.add(timeValue);
			}
		}

		// When every value equals or exceeds the percentile, for example all times identical,
		// nothing would be left; the percentile itself is kept so callers never receive an empty
		// list.
		if (resultTimes.isEmpty()) {
			resultTimes.add(percentile90);
		}
		return resultTimes;
	}

	/* ****************************************************************************************** */
	/* ****************************** STATISTICS **************************************************** */
	/* ****************************************************************************************** */

	public static long calculateMedian(long[] values) {
		return MathUtils.getMedian(values);
	}

	public static double calculateMedian(double[] values) {
		return MathUtils.getMedian(values);
	}

	public static long calculatePercentile90(long[] values) {
		return MathUtils.getPercentile90(values);
	}

	public static double calculatePercentile90(double[] values) {
		return MathUtils.getPercentile90(values);
	}

	public static long calculateMeanValue(long[] values) {
		return MathUtils.getMeanValue(values);
	}

	public static double calculateMeanValue(double[] values) {
		return MathUtils.getMeanValue(values);
	}


	/**
	 * Gold accuracy against the worker's campaign-level statistics, merged with this assignment's
	 * gold answers.
	 */
	public static Double getCampaignWorkerGoldAccuracy(RuleAssigmentContext rac) {
		BaseWorkerStatistics  campaignStatistics = rac.getCampaignStatistic();
		return getGoldAccuracy(rac, campaignStatistics);
	}

	/**
	 * Gold accuracy against the worker's run-level statistics, merged with this assignment's gold
	 * answers.
	 */
	public static Double getTaskWorkerGoldAccuracy(RuleAssigmentContext rac) {
		BaseWorkerStatistics  runStatistics = rac.getRunStatistic();
		return getGoldAccuracy(rac, runStatistics);
	}
	/**
	 * Calculate worker gold accuracy using worker stats and goldSize.
	 * 
	 * @param rac context for operation
	 * @param statistics workerStatistics(for campaign or run)
	 * @return worker accuracy comparing to gold numbers of campaign if goldSize==0 return statistic goldAccuracy
	 */
	private static Double getGoldAccuracy(RuleAssigmentContext rac, BaseWorkerStatistics  statistics) {
		RuleContext ctx = rac.getParent();
		Integer goldSize = ctx.gold().size();
		Double goldAccuracy = statistics.getGoldAccuracy();
		if(goldSize > 0) {
			// Gold questions this assignment did not answer correctly count as wrong, so the wrong
			// count is the gold size minus the right count.
			Integer rightAnsweredGoldSize = rac.hasValue(ctx.gold());
			Integer wrongAnsweredGoldSize =  (goldSize - rightAnsweredGoldSize);
			// add rac answers results to statistics
			Integer totalRightAnswers = rightAnsweredGoldSize +  statistics.getRightGoldAnswers();
			Integer totalAnswers =  totalRightAnswers + wrongAnsweredGoldSize + statistics.getWrongGoldAnswers();
			// Worked example: 3 gold questions with 2 right here, plus 8 right and 2 wrong in the
			// statistics, gives (2+8)/(10+1+2) = 10/13. The division is done in double to avoid
			// integer truncation.
			return totalRightAnswers / totalAnswers.doubleValue();
		}
		// Without gold questions in the context, the stored statistic value is returned unchanged
		// and may be null.
		return goldAccuracy;
	}
	
	/**
	 * Calculate worker accuracy from worker stats(for campaign).
	 * 
	 * @param rac context for operation
	 * @return worker accuracy
	 */
	public static Double getCampaignWorkerAccuracy(RuleAssigmentContext rac) {
		BaseWorkerStatistics  campaignStatistics = rac.getCampaignStatistic();
		return getAccuracy(campaignStatistics);
	}
	
	/**
	 * Calculate worker accuracy from worker stats(for task).
	 * 
	 * @param rac context for operation
	 * @return worker accuracy
	 */
	public static Double getTaskWorkerAccuracy(RuleAssigmentContext rac) {
		BaseWorkerStatistics  runStatistics = rac.getRunStatistic();
		return getAccuracy(runStatistics);
	}
	
	/**
	 * Calculate worker accuracy from worker stats.
	 * If totalMajority ==0 just return 0.0 or 
	 * calculate accuracy as (workerMajorityCount)/totalMajorityCount 
	 * 
	 * @param statistics worker statistics
	 * @return worker accuracy or 0
	 */
	private static Double getAccuracy(BaseWorkerStatistics  statistics) {
		Double result = 0.0;
		Integer workerMajorityCount = statistics.getWorkerMajorityCount();
		Integer totalMajorityCount = statistics.getTotalMajorityCount();
		// A zero total returns 0.0 instead of dividing by zero; the division is done in double, so
		// 3 of 4 gives 0.75.
		if (totalMajorityCount > 0) {
			result = workerMajorityCount / totalMajorityCount.doubleValue();
		}
		return result;
	}


	/**
	 * Determine the custom UUID for which accuracy-based qualification is
	 * assigned
	 * 
	 * @return UUID for accuracy-based qualification
	 */
	public static String getAccuracyBasedQualificationUuid(RuleContext ruleContext) {
		Set<QualificationRequirement> qualificationRequirements = ruleContext.getQualificationRequirements();
		return QualificationUtil.getAccuracyBasedQualificationUuid(qualificationRequirements);
	}

	/**
	 * Get accuracy-based qualification UUIDs, based on list of required worker
	 * qualifications, setup for current campaign
	 * 
	 * @return UUIDs for qualifications
	 */
	public static Set<String> getAccuracyBasedQualificationUuids(RuleContext ruleContext) {
		Set<QualificationRequirement> qualificationRequirements = ruleContext.getQualificationRequirements();
		return QualificationUtil.getAccuracyBasedQualificationUuids(qualificationRequirements);
	}

	/**
	 * Get auto granting qualification UUID
	 * 
	 * A method returns any valid auto granting qualification uuid, i.e. if
	 * several auto granted qualifications are defined in campaign spec then it
	 * returns any of them,
	 * 
	 * @return auto granted qualification UUID
	 */
	public static String getAutoGrantedQualificationUuid(RuleContext ruleContext) {
		Set<String> qualificationUUIDs = getAutoGrantedQualificationUuids(ruleContext);

		// The result comes from a HashSet, so when several qualifications qualify, the one
		// returned is not predictable. An empty set gives null.
		if (!qualificationUUIDs.isEmpty()) {
			return qualificationUUIDs.iterator().next();
		}
		return null;
	}

	/**
	 * Get auto granting qualification UUIDs
	 * 
	 * @return auto granted qualification UUIDs
	 */
	public static Set<String> getAutoGrantedQualificationUuids(RuleContext ruleContext) {
		Set<QualificationRequirement> qualificationRequirements = ruleContext.getQualificationRequirements();
		Set<String> qualificationUUIDs = new HashSet<String>();

		for (QualificationRequirement qr : qualificationRequirements) {
			// The cast is reached only after isCustom() passes, because && short-circuits. A null
			// getAutoGranted() would throw while unboxing.
			if (qr.getQualification().isCustom()
					&& (((CustomQualification) qr.getQualification()).getAutoGranted())) {
				qualificationUUIDs.add(qr.getQualification().getUuid());
			}
		}

		return qualificationUUIDs;
	}
}
