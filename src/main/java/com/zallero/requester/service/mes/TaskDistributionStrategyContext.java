/*
 * Serializable bundle of inputs that distribution strategies read: the workforce, its hits,
 * per-crowd activity and done-work maps, a time zone and an availability parser. It also derives
 * what strategies need from that state: hits grouped by idle level, crowds currently available by
 * priority, and the seconds of work left per crowd. Availability is worked out again on every call
 * from each WorkforceData's disabled flag and its crowd's working-hours expression evaluated in
 * the context's time zone. The workforce must be set before any derived method runs, and
 * doneWorkPerCrowd before any workload method.
 */
package com.zallero.requester.service.mes;

import com.zallero.model.HitSubmissionDataItem;
import com.zallero.requester.expr.AvailabilityExpressionParser;
import com.zallero.requester.model.AwsHit;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.dorsadex.model.mes.WorkforceData;
import com.google.common.primitives.Ints;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class TaskDistributionStrategyContext implements Serializable
{

	private static final long					serialVersionUID					= -1209552694068403107L;

	private Workforce							workforce;
	private Map<Crowd, Integer>					percentageActivityPerCrowd;
	private List<AwsHit>						hits;
	private Map<String, Long>	                averageAssignmentTimePerRunHitType;
	private Map<Crowd, Long>					doneWorkPerCrowd;
	/**
	 * Not serialized, so it must be set again after deserialization before isAvailable meets a
	 * crowd with non-blank working hours.
	 */
	private transient AvailabilityExpressionParser 	availabilityExpressionParser;
	/**
	 * An empty or null value is replaced with "GMT" the first time availability is checked, and
	 * that value is stored back in this field.
	 */
	private String timeZone;
	private String																				type;
	private Map<Long, List<HitSubmissionDataItem>>	hitDataItemsMap;

	/**
	 * this strategy implies that each hit have runLevel, which means how often it were idles (it was not managed by workers due to even low priority crowds). Those hits should be included to priority crowds
	 * every (crowdpriority+1)*idleTime,
	 *
	 * @return hits grouped by they levels. Levels starts from 1(from be sure that all crowds would be take in account)
	 */
	public Map<Integer, List<AwsHit>> getHitsGroupedByLevel()
	{
		Map<Integer, List<AwsHit>> result = new HashMap<>();

		Long idleTime = workforce.getIdleTime();

		// A null or non-positive idle time disables levelling and every hit lands in level 1.
		if (idleTime != null && idleTime > 0)
		{
			// level 1 is always present, even if every hit has been idle longer than idleTime
			result.put(1, new ArrayList<AwsHit>());

			for (AwsHit hit : hits)
			{
				long currentTime = System.currentTimeMillis();
				long time = hit.getSubmissionDate() == null ? currentTime : hit.getSubmissionDate().getTime();
				// Idle time is in seconds; a hit without a submission date counts as just
				// submitted, so it gets 0 and level 1.
				long hitIdleTime = ((currentTime - time) / 1000);

				// Example: idleTime 300 and a hit submitted 750 s ago gives 750 / 300 = 2 and
				// level 3. checkedCast throws if the quotient exceeds the int range.
				int level = 1 + Ints.checkedCast(hitIdleTime / idleTime);
				if (!result.containsKey(level))
				{
					result.put(level, new ArrayList<AwsHit>());
				}
				result.get(level).add(hit);
			}
		}
		else
		{
			// The hits list itself is stored, not a copy.
			result.put(1, hits);
		}

		return result;
	}

	/**
	 * With no minimum hours configured the target is 0, so the result is zero minus the work done.
	 */
	public Long getCurrentMinWorkload(Crowd crowd)
	{
		return getCurrentWorkload(crowd, crowd.getMinCommitmentHoursPerDay(), 0);
	}

	/**
	 * With no maximum hours configured the target is Integer.MAX_VALUE, which leaves the crowd
	 * effectively unbounded.
	 */
	public Long getCurrentMaxWorkload(Crowd crowd)
	{
		return getCurrentWorkload(crowd, crowd.getMaxHoursPerDay(), Integer.MAX_VALUE);
	}

	/**
	 * Example: available priorities {1, 3, 5} at level 2 admit priorities 1 and 3, and any level
	 * of 3 or more admits all three, so higher levels reach more priority groups in ascending
	 * order.
	 */
	public List<Crowd> getAvailableCrowds(int level)
	{
		List<Crowd> crowds = new ArrayList<>();
		List<Integer> priorities = new ArrayList<>(getSortedPriorities());

		for (WorkforceData wd : getAvailableData())
		{
			// Caps the end index at the list size so subList does not throw when the level exceeds
			// the number of distinct priorities.
			int endIndex = priorities.size() < level ? priorities.size() : level;
			List<Integer> availablePriorities = priorities.subList(0, endIndex);
			if (availablePriorities.contains(wd.getPriority()))
			{
				crowds.add(wd.getCrowd());
			}
		}
		return crowds;
	}

	public void setWorkforce(Workforce workforce)
	{
		this.workforce = workforce;
	}

	public Workforce getWorkforce()
	{
		return workforce;
	}

	public Map<Crowd, Integer> getPercentageActivityPerCrowd()
	{
		return percentageActivityPerCrowd;
	}

	public void setPercentageActivityPerCrowd(Map<Crowd, Integer> percentageActivityPerLicense)
	{
		this.percentageActivityPerCrowd = percentageActivityPerLicense;
	}

	/**
	 * @return the hits
	 */
	public List<AwsHit> getHits()
	{
		return hits;
	}

	/**
	 * @param hits
	 *            the hits to set
	 */
	public void setHits(List<AwsHit> hits)
	{
		this.hits = hits;
	}

	public Map<String, Long> getAverageAssignmentTimePerRunHitType() {
    		return averageAssignmentTimePerRunHitType;
    	}

	public void setAverageAssignmentTimePerRunHitType(Map<String, Long> averageAssignmentTimePerRunHitType) {
    		this.averageAssignmentTimePerRunHitType = averageAssignmentTimePerRunHitType;
    	}

	public void setDoneWorkPerCrowd(Map<Crowd, Long> doneWorkPerCrowd)
	{
		this.doneWorkPerCrowd = doneWorkPerCrowd;
	}

	public void setAvailabilityExpressionParser(AvailabilityExpressionParser availabilityExpressionParser)
	{
		this.availabilityExpressionParser = availabilityExpressionParser;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * Distinct priorities of currently available entries, ascending; duplicates collapse, so
	 * several crowds can share one level slot.
	 */
	public SortedSet<Integer> getSortedPriorities()
	{
		SortedSet<Integer> result = new TreeSet<>();
		for (WorkforceData wd : getAvailableData())
		{
			result.add(wd.getPriority());
		}
		return result;
	}

	public List<Crowd> getAvailableCrowds()
	{
		List<Crowd> result = new ArrayList<>();
		for (WorkforceData wd : getAvailableData())
		{
			result.add(wd.getCrowd());
		}
		return result;
	}

	private List<WorkforceData> getAvailableData()
	{
		List<WorkforceData> result = new ArrayList<>();
		for (WorkforceData wd : workforce.getData())
		{
			if (isAvailable(wd))
			{
				result.add(wd);
			}
		}
		return result;
	}

	/**
	 * Available means not disabled, and either no working-hours expression or one the parser
	 * matches against the current time in the context's time zone.
	 */
	private boolean isAvailable(WorkforceData wd)
	{
		String whs = wd.getCrowd().getWorkingHours();
		if(StringUtils.isEmpty(timeZone)){
			timeZone= "GMT";
		}
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
		return !wd.isDisabled() && (StringUtils.isBlank(whs) || availabilityExpressionParser.match(whs, calendar));
	}

	/**
	 * Returns the target in seconds minus the work done; a crowd missing from doneWorkPerCrowd
	 * counts as 0 done. Example: 8 hours and 10000 done gives 28800 - 10000 = 18800, and the
	 * result turns negative once done work exceeds the target.
	 */
	private Long getCurrentWorkload(Crowd crowd, Integer hours, int defaultValue)
	{
		Long doneWork = doneWorkPerCrowd.get(crowd);
		doneWork = doneWork == null ? 0 : doneWork;

		Integer workload;
		if (hours == null || hours == 0)
		{
			workload = defaultValue;
		}
		else
		{
			// Hours become seconds in int arithmetic before the long subtraction.
			workload = hours * 60 * 60;
		}

		return workload - doneWork;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setHitDataItemsMap(final Map<Long, List<HitSubmissionDataItem>> hitDataItemsMap) {
		this.hitDataItemsMap = hitDataItemsMap;
	}

	public Map<Long, List<HitSubmissionDataItem>> getHitDataItemsMap() {
		return hitDataItemsMap;
	}
}
