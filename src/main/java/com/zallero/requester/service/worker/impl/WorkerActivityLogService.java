/*
 * Keeps per-assignment worker activity logs and per-worker, per-run, per-day totals (day records)
 * in step. Each log is found by assignment id, and each day record by native worker id, run UUID
 * and midnight of the log's creation date; the day record is created when absent. Most updates
 * read a log's old counters, write the new values and then add only the difference to the day
 * record, so updating the same log again does not count it twice. A WorkerActivityContainerDTO
 * returned by the full save lets later calls reuse that log and day record instead of looking them
 * up again. Spent time on a day record is computed from the accept/submit intervals of its logs,
 * cached per worker, run and day together with the highest log id already included.
 */
package com.zallero.requester.service.worker.impl;

import com.zallero.mturk.date.Intervals;
import com.zallero.objective.impl.AssignmentRetrievalService;
import com.zallero.objective.model.ComparatorRegistries;
import com.zallero.objective.model.IComparatorRegistry;
import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitQuestion;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.QualificationRequirement;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.model.enums.QuestionCategoryTypeEnum;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.qualification.impl.QualificationService;
import com.zallero.requester.service.task.IEndpointTaskAssignmentPriceService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.service.worker.IWorkerActivityLogService;
import com.zallero.requester.service.worker.IWorkerService;
import com.zallero.requester.service.worker.IWorkerStatsPostProcessor;
import com.zallero.requester.util.QualificationUtil;
import com.zallero.worker.model.Worker;
import com.zallero.worker.model.WorkerActivityContainerDTO;
import com.zallero.worker.model.WorkerActivityLog;
import com.zallero.worker.model.WorkerBonusLog;
import com.zallero.worker.model.WorkerDTO;
import com.zallero.worker.model.WorkerDayActivity;
import com.zallero.worker.model.enums.WorkerActivityLogType;
import com.zallero.worker.model.enums.WorkerQuestionTypeEnum;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.repository.task.ITaskAssignmentRepository;
import com.zallero.dorsadex.repository.worker.IWorkerActivityLogRepository;
import com.zallero.dorsadex.repository.worker.IWorkerBonusLogRepository;
import com.zallero.dorsadex.repository.worker.IWorkerDayActivityRepository;
import com.zallero.dorsadex.repository.worker.IWorkerRepository;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose public methods, when called through the Spring proxy, run in a transaction;
 * recalculateWorkerDayActivities and saveList set their own read-only flag.
 */
@Service
@Transactional
public class WorkerActivityLogService extends BaseService<WorkerActivityLog, Long> implements IWorkerActivityLogService {
	private static final Logger logger = LoggerFactory.getLogger(WorkerActivityLogService.class);

	/**
	 * Used only to print the day in the error logged when several day records match one key.
	 */
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd");

	/**
	 * Store of activity logs; getRepository hands the same instance to the base service.
	 */
	@Autowired
	private IWorkerActivityLogRepository repository;

	@Autowired
	private IWorkerRepository workerRepository;

	@Autowired
	private IWorkerBonusLogRepository workerBonusLogRepository;

	@Autowired
	private IWorkerDayActivityRepository workerDayActivityRepository;

	@Autowired
	private IHitService hitService;

	@Autowired
	private IWorkerService workerService;

	@Autowired
	private ITaskAssignmentRepository assignmentRepository;

	/**
	 * Supplies the per-question majority totals and matches that fillMajorityStats adds up.
	 */
	@Autowired
	private WorkerMajorityStatsService majorityStatsService;

	/**
	 * Holds, per worker, run and day, the intervals already summed and the id of the last log
	 * included; calculateSpendTime reads and updates it and deleteAssignmentLog invalidates a
	 * worker's entries.
	 */
	@Autowired
	private WorkerActivityLogCache workerActivityLogCache;

	@Autowired
	private AssignmentRetrievalService retrievalService;

	@Autowired
	private QualificationService qualificationService;

	@Autowired
	private IEndpointTaskAssignmentPriceService assignmentPriceService;

	/**
	 * Records a log for a submission found by hit UUID. If no worker DTO exists for the native id,
	 * it only logs an error. The assignment is optional: with a null assignmentId no accept,
	 * submit or spend time is set. After the log is saved, the day record is found or created and
	 * its spend time recomputed.
	 */
	@Override
	public void save(String nativeWorkerId, String submissionUuid, String assignmentId) {
		logger.info("Storing worker '{}' activity log for submission '{}'", nativeWorkerId, submissionUuid);

		AwsHit hit = hitService.getByUUID(submissionUuid);
		WorkerDTO workerDTO = workerRepository.getWorkerDTOByNativeId(nativeWorkerId);
		if (workerDTO != null) {
			Run run = hit.getRun();
			AwsHitAssignment assignment = null;
			if (assignmentId != null) {
				assignment = assignmentRepository.getByProperty("assignmentId", assignmentId);
			}
			// The run's question supplies the question UUID, category and type, and
			// newWorkerActivityLog copies the worker, hit, run, campaign and any assignment times.
			WorkerActivityLog activityLog = newWorkerActivityLog(run, workerDTO, hit, run.getQuestion(), assignment);
			// Set explicitly because the repository lookup may return no assignment, and in that
			// case newWorkerActivityLog leaves the id unset.
			activityLog.setAssignmentId(assignmentId);
			logger.info("Saving worker activity log {}", ReflectionToStringBuilder.reflectionToString(activityLog));

			activityLog = save(activityLog);

			// Must come after the save, because the spent-time calculation reads the logs for this
			// worker, run and day from the repository.
			getOrCreateWorkerDatyActivityWithSpentTime(activityLog);
		} else
			logger.error("Can not store activity log for submission {}; worker {} not found", submissionUuid,
					nativeWorkerId);
	}

	/**
	 * Returns the day record for the log's worker, run and day, creating it if absent. Its spend
	 * time is replaced by the interval total from calculateSpendTime rather than added to.
	 */
	@Override
	public WorkerDayActivity getOrCreateWorkerDatyActivityWithSpentTime(WorkerActivityLog activityLog) {
		WorkerDayActivity wda = getOrCreateWorkerDayActivity(activityLog);
		calculateSpendTime(wda);
		return wda;
	}

	/**
	 * Adds the log's own spend time straight to the day total, without the interval cache.
	 * Example: a day at 120 s plus a 30 s log gives 150 s. The day record is not merged here.
	 */
	@Override
	public WorkerDayActivity getOrCreateWorkerDatyActivityForBot(WorkerActivityLog activityLog) {
		WorkerDayActivity wda = getOrCreateWorkerDayActivity(activityLog);
		long totalSpentTime = wda.getSpendTime() + activityLog.getSpendTime();
		wda.setSpendTime(totalSpentTime);
		return wda;
	}

	/**
	 * Finds or creates the assignment's log and its day record, refreshes the accept, submit and
	 * spend times from the assignment, and saves the log. With forceClose the log is marked as one
	 * accepted answer. When a question is given, its liability comes from the argument and its
	 * reward from the crowd price. The day record then gets one more accepted answer plus the
	 * log's liability and reward. These forceClose changes happen after saveOrUpdate, and the day
	 * record is not merged here.
	 */
	@Override
	public WorkerActivityContainerDTO save(Run run, WorkerDTO workerDTO, AwsHit hit, Question question,
			AwsHitAssignment assignment, boolean forceClose, double liability) {
		WorkerActivityLog logRecord = getOrCreateWorkerActivityLog(run, workerDTO.getWorkerId(),
				workerDTO.getNativeWorkerId(), hit, question, assignment);

		// An existing log keeps its creation date, and that date picks the day record.
		WorkerDayActivity workerDayActivity = getOrCreateWorkerDayActivity(logRecord);

		logRecord.setAcceptTime(assignment.getAcceptTime());
		logRecord.setSubmitTime(assignment.getSubmitTime());

		if (logRecord.getSubmitTime() != null && logRecord.getAcceptTime() != null) {
			// Milliseconds are divided by 1000 with long division, so fractions are dropped:
			// accept at 10:00:00.000 and submit at 10:01:30.900 give 90900 ms, which becomes 90 s.
			logRecord.setSpendTime((logRecord.getSubmitTime().getTime() - logRecord.getAcceptTime().getTime()) / 1000);
		}

		repository.saveOrUpdate(logRecord);

		// for closing WAL & WDA data
		if (forceClose) {
			// The log counter is set to 1, while the day counter is incremented by 1.
			logRecord.setAnswersAccepted(1);
			workerDayActivity.addAnswersAccepted(1);
			if (question != null) {
				logRecord.setLiability(liability);

				RunDescription description = run.getDescription();
				// The crowd is picked from the run's workforce by the assignment's license UUID,
				// and the run's price for that crowd becomes the log's reward.
				Crowd crowd = description.getWorkforce().getCrowdByLicenseUUID(assignment.getLicenseUUID());
				double amount = description.getCrowdPrice(crowd);
				logRecord.setReward(amount);
			}

			// These lines sit outside the question check, so without a question the log keeps its
			// existing liability and reward, and those values are still added to the day.
			workerDayActivity.addLiability(logRecord.getLiability());
			workerDayActivity.addReward(logRecord.getReward());
		}

		return new WorkerActivityContainerDTO(logRecord, workerDayActivity);
	}

	/**
	 * Returns the existing log for the assignment id unchanged, or builds and stores a new
	 * ASSIGNMENT log with the run, campaign, worker, hit and question fields. The assignment must
	 * be non-null because its id is read first.
	 */
	@Override
	public WorkerActivityLog getOrCreateWorkerActivityLog(Run run, Long workerId, String nativeWorkerId, AwsHit hit,
			Question question, AwsHitAssignment assignment) {
		WorkerActivityLog logRecord = getWorkerActivityLog(assignment.getAssignmentId());
		if (logRecord == null) {
			logRecord = new WorkerActivityLog();
			logRecord.setRunId(run.getId());
			Campaign campaign = run.getCampaign();
			logRecord.setCampaignUUID(campaign.getUuid());
			logRecord.setCampaignId(campaign.getId());
			logRecord.setWorkerId(workerId);
			logRecord.setNativeWorkerId(nativeWorkerId);
			logRecord.setHitId(hit.getUuid());
			logRecord.setRunUUID(run.getUuid());
			if (question != null) {
				logRecord.setQuestionUUID(question.getUuid());
				QuestionCategoryTypeEnum qc = question.getCategoryType();
				// The category maps to WorkerQuestionTypeEnum by constant name; valueOf throws
				// IllegalArgumentException if no constant has the same name.
				logRecord.setQuestionCategory(qc == null ? null : WorkerQuestionTypeEnum.valueOf(qc.name()));
				logRecord.setQuestionType(question.getWorkSetting());
			}
			logRecord.setAssignmentId(assignment.getAssignmentId());
			// The creation time is now, and it decides which day record the log counts toward.
			logRecord.setCreationDate(new Date());
			logRecord.setWorkerActivityLogType(WorkerActivityLogType.ASSIGNMENT);

			logRecord.setSubmitTime(assignment.getSubmitTime());
			logRecord.setAcceptTime(assignment.getAcceptTime());

			if (logRecord.getSubmitTime() != null && logRecord.getAcceptTime() != null) {
				logRecord.setSpendTime((logRecord.getSubmitTime().getTime() - logRecord.getAcceptTime().getTime())
						/ 1000);
			}

			repository.saveOrUpdate(logRecord);
			logger.debug("Created WAL for assignment {} by worker {}", assignment.getAssignmentId(), nativeWorkerId);
		}

		return logRecord;
	}

	/**
	 * Sets the log's accepted and rejected counts, and its gold counts only when updateGold is
	 * true. Reward and liability are set only when accepted is positive. The day record then gets
	 * just the change from the log's previous values and is merged. Without a container, the log
	 * comes from save without forceClose and the day record is found or created from the log.
	 */
	@Override
	public void updateWorkerStats(Run run, WorkerDTO workerDTO, AwsHit hit, Question question,
			AwsHitAssignment assignment, int rightGoldAnswers, int wrongGoldAnswers, int accepted, int rejected,
			double amount, Double liability, WorkerActivityContainerDTO workerActivityContainerDTO, boolean updateGold) {
		WorkerActivityLog logRecord;
		if (workerActivityContainerDTO == null) {
			WorkerActivityContainerDTO activityContainer = save(run, workerDTO, hit, question, assignment, false,
					liability);
			logRecord = activityContainer.workerActivityLog;
		} else {
			logRecord = workerActivityContainerDTO.workerActivityLog;
		}

		// The old values are captured before any setter runs, so the day deltas below can be
		// computed.
		int oRightGoldAnswer = logRecord.getRightGoldAnswers();
		int oWrongGoldAnswer = logRecord.getWrongGoldAnswers();
		int oAccepted = logRecord.getAnswersAccepted();
		int oRejected = logRecord.getAnswersRejected();

		if (updateGold) {
			logRecord.setRightGoldAnswers(rightGoldAnswers);
			logRecord.setWrongGoldAnswers(wrongGoldAnswers);
		}
		logRecord.setAnswersAccepted(accepted);
		logRecord.setAnswersRejected(rejected);

		double oAmount = logRecord.getReward();
		double oLiability = logRecord.getLiability();
		// With accepted at 0, the log keeps its earlier reward and liability.
		if (accepted > 0) {
			logRecord.setReward(amount);
			logRecord.setLiability(liability);
		}

		WorkerDayActivity workerDayActivity;
		if (workerActivityContainerDTO != null) {
			workerDayActivity = workerActivityContainerDTO.workerDayActivity;
		} else {
			workerDayActivity = getOrCreateWorkerDayActivity(logRecord);
		}

		// apply only the difference to the day totals
		workerDayActivity.addRightGoldAnswers(logRecord.getRightGoldAnswers() - oRightGoldAnswer);
		workerDayActivity.addWrongGoldAnswers(logRecord.getWrongGoldAnswers() - oWrongGoldAnswer);
		// Example: a log first stored with 1 accepted and later updated to 0 accepted and 1
		// rejected adds -1 accepted and +1 rejected to the day.
		workerDayActivity.addAnswersAccepted(logRecord.getAnswersAccepted() - oAccepted);
		workerDayActivity.addAnswersRejected(logRecord.getAnswersRejected() - oRejected);

		// Matches the guard above; when it is skipped, reward and liability were not changed, so
		// their deltas would be zero.
		if (accepted > 0) {
			workerDayActivity.addReward(logRecord.getReward() - oAmount);
			workerDayActivity.addLiability(logRecord.getLiability() - oLiability);
		}

		workerDayActivityRepository.merge(workerDayActivity);
	}

	/**
	 * Reloads each hit by id. For human-task runs, it recomputes majority stats for every
	 * assignment, using the default comparator registry and the container stored under the
	 * assignment id, if any. An exception is logged and the loop moves to the next hit, so a
	 * failure skips the remaining assignments of that hit.
	 */
	@Override
	public void fillMajorityStatsForHits(List<AwsHit> hits,
			Map<String, WorkerActivityContainerDTO> assignmentActivityMap) {
		for (AwsHit hit : hits) {
			try {
				// Reloaded by id, so the run, assignments and questions are read again rather than
				// taken from the passed instance.
				hit = hitService.getById(hit.getId());
				Run run = hit.getRun();
				if (run.isHumanTask()) {
					for (AwsHitAssignment assignment : hit.getAwsHitAssignments()) {
						Worker worker = workerService.getByNativeId(assignment.getWorkerNativeId());

						updateMajorityStats(run, worker, assignment, hit.getAwsHitQuestions(),
								run.getQuestion().getAnswers(), null, assignmentActivityMap.get(assignment.getAssignmentId()));
					}
				}
			} catch (Exception exc) {
				logger.error("Error during updating majority stats for hit " + hit.getId(), exc);
			}
		}
	}

	/**
	 * Does nothing when there are no hit questions. Otherwise it recomputes the log's total and
	 * matched majority counts and adds their change to the day record. The log must exist, because
	 * its counts are read without a null check. The day record is changed in memory only and is
	 * not merged here.
	 */
	@Override
	public void updateMajorityStats(Run run, Worker worker, AwsHitAssignment assignment,
			Collection<AwsHitQuestion> hitQuestions, List<Answer> answers, IComparatorRegistry comparatorRegistry,
			WorkerActivityContainerDTO workerActivityContainerDTO) {
		if (hitQuestions != null && !hitQuestions.isEmpty()) {
			WorkerActivityLog logRecord = (workerActivityContainerDTO != null)
					? workerActivityContainerDTO.workerActivityLog
					: getWorkerActivityLog(assignment.getAssignmentId());
			int oldTotalMajorityCount = logRecord.getTotalMajorityCount();
			int oldWorkerMajorityCount = logRecord.getWorkerMajorityCount();

			if (comparatorRegistry == null) {
				comparatorRegistry = ComparatorRegistries.DEFAULT_COMPARATOR_REGISTRY;
			}
			fillMajorityStats(logRecord, assignment, hitQuestions, comparatorRegistry);

			WorkerDayActivity workerDayActivity = workerActivityContainerDTO != null
					? workerActivityContainerDTO.workerDayActivity
					: getOrCreateWorkerDayActivity(logRecord);

			// Example: old counts of 3 total and 2 matched, and new counts of 5 total and 3
			// matched, add 2 and 1 to the day.
			workerDayActivity.addTotalMajorityCount(logRecord.getTotalMajorityCount() - oldTotalMajorityCount);
			workerDayActivity.addWorkerMajorityCount(logRecord.getWorkerMajorityCount() - oldWorkerMajorityCount);
		}
	}

	/**
	 * Overwrites both majority counts on the log with sums over the hit's questions, using the
	 * given comparator registry; an empty collection gives zero for both.
	 */
	protected void fillMajorityStats(WorkerActivityLog logRecord, AwsHitAssignment assignment,
			Collection<AwsHitQuestion> hitQuestions, IComparatorRegistry comparatorRegistry) {

		// total count of majority-votable questions, then count of those matching the majority answer
		int totalMajorityCount = 0;

		for (AwsHitQuestion question : hitQuestions) {
			totalMajorityCount += majorityStatsService.calculateAccuracyBasedTotal(assignment, question,
					comparatorRegistry);
		}

		logRecord.setTotalMajorityCount(totalMajorityCount);

		int matchedMajorityCount = 0;
		for (AwsHitQuestion hitQuestion : hitQuestions) {
			matchedMajorityCount += majorityStatsService.calculateMatchedMajorityAnswerCount(assignment, hitQuestion,
					comparatorRegistry);
		}

		logRecord.setWorkerMajorityCount(matchedMajorityCount);
	}

	/**
	 * Stores a majority percent on the assignment's log, folds it into the day record's running
	 * average of majority percents, and merges the day record. The log must exist.
	 */
	@Override
	public void updateWorkersMajorityStatistics(Run run, Worker worker, String assignmentId, double majorityPercent) {
		WorkerActivityLog logRecord = getWorkerActivityLog(assignmentId);
		Double oldWalMajorityPercent = logRecord.getMajorityPercent();
		logRecord.setMajorityPercent(majorityPercent);

		WorkerDayActivity workerDayActivity = getOrCreateWorkerDayActivity(logRecord);
		double oldWdaMajorityPercent = workerDayActivity.getMajorityPercent();
		int oldWdaMajorityCalculationsCount = workerDayActivity.getMajorityCalculationsCount();
		int newWdaMajorityCalculationsCount;
		double newWdaMajorityPercent;

		// running average: add a new value, or replace the previous value of this log
		if (oldWalMajorityPercent == null) {
			// Example: count 4 at an average of 70.0 plus a new 50.0 gives count 5 and (4*70+50)/5
			// = 66.0.
			newWdaMajorityCalculationsCount = workerDayActivity.getMajorityCalculationsCount() + 1;
			newWdaMajorityPercent = (oldWdaMajorityCalculationsCount * oldWdaMajorityPercent + majorityPercent)
					/ newWdaMajorityCalculationsCount;
		} else {
			// A day record with count 0 but a log that already holds a percent is treated as
			// holding only that log's value, so the result is the new percent: (1*80-80+50)/1 =
			// 50.0.
			if (oldWdaMajorityCalculationsCount == 0) {
				oldWdaMajorityCalculationsCount = 1;
				oldWdaMajorityPercent = oldWalMajorityPercent;
			}
			newWdaMajorityCalculationsCount = oldWdaMajorityCalculationsCount;
			// The log's old percent is removed from the day sum and the new one added: count 4, day
			// average 70.0, old log value 80.0, new 50.0 gives (4*70-80+50)/4 = 62.5.
			newWdaMajorityPercent = (oldWdaMajorityCalculationsCount * oldWdaMajorityPercent - oldWalMajorityPercent
					+ majorityPercent) / oldWdaMajorityCalculationsCount;
		}

		workerDayActivity.setMajorityCalculationsCount(newWdaMajorityCalculationsCount);
		workerDayActivity.setMajorityPercent(newWdaMajorityPercent);

		workerDayActivityRepository.merge(workerDayActivity);
	}

	/**
	 * Passes the log and day record, taken from the container or looked up (with the day record
	 * created if absent), to the given post-processor; nothing is saved by this method itself.
	 */
	@Override
	public void postProcessWorkerStats(Run run, Worker worker, AwsHitAssignment assignment,
			IWorkerStatsPostProcessor logProcessor, WorkerActivityContainerDTO workerActivityContainerDTO) {
		WorkerActivityLog wal = workerActivityContainerDTO != null
				? workerActivityContainerDTO.workerActivityLog
				: getWorkerActivityLog(assignment.getAssignmentId());
		WorkerDayActivity wda = workerActivityContainerDTO != null ? workerActivityContainerDTO.workerDayActivity
				: getOrCreateWorkerDayActivity(wal);
		logProcessor.updateWorkerStats(wal, wda, assignment);
	}

	/**
	 * Adds the bonus amount and one bonus count to the assignment's log and to its day record,
	 * then merges the day record. The bonus log itself is merged even when no activity log exists
	 * for its assignment id.
	 */
	@Override
	public void updateBonus(WorkerBonusLog workerBonusLog) {
		WorkerActivityLog logRecord = getWorkerActivityLog(workerBonusLog.getAssignmentId());
		if (logRecord != null) {
			// Example: a log with bonus 0.50 and count 1 plus a 0.25 bonus gives 0.75 and count 2.
			logRecord.setBonus(logRecord.getBonus() + workerBonusLog.getBonus());
			logRecord.setBonusCount(logRecord.getBonusCount() + 1L);

			WorkerDayActivity workerDayActivity = getOrCreateWorkerDayActivity(logRecord);
			workerDayActivity.addBonus(workerBonusLog.getBonus());
			workerDayActivity.addBonusCount(1L);
			workerDayActivityRepository.merge(workerDayActivity);
		}
		workerBonusLogRepository.merge(workerBonusLog);
	}

	/**
	 * Recomputes the spend time of each given day record in memory and logs the elapsed time; the
	 * records are not merged here.
	 */
	@Override
	@Transactional(readOnly = true)
	public void recalculateWorkerDayActivities(List<WorkerDayActivity> wdas) {
		logger.debug("start recalculateWorkerDayActivities");
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();

		for (WorkerDayActivity wda : wdas) {
			calculateSpendTime(wda);
		}

		stopWatch.stop();
		logger.debug("end recalculateWorkerDayActivities : " + stopWatch);
	}

	@Override
	@Transactional(readOnly = false)
	public void saveList(List<WorkerDayActivity> wdas) {
		workerDayActivityRepository.saveList(wdas);
	}

	/**
	 * Starts from the cached intervals and last log id for the day record's worker, run and day,
	 * or from an empty Intervals when nothing is cached. It then adds the accept/submit date pairs
	 * of logs after that id, stores the result back in the cache with the highest id seen, and
	 * sets the day's spend time to the interval total in seconds.
	 */
	private void calculateSpendTime(WorkerDayActivity wda) {
		String nativeWorkerId = wda.getNativeWorkerId();
		String runUUID = wda.getRunUUID();
		Date day = wda.getCreationDate();
		WorkerActivityLogCache.IntervalCacheData intervalCacheData = workerActivityLogCache
				.getIntervalCacheData(nativeWorkerId, runUUID, day);

		Intervals intervals = null;
		Long latestWALId = null;
		if (intervalCacheData == null) {
			intervals = new Intervals();
		} else {
			latestWALId = intervalCacheData.getLastWALId();
			intervals = intervalCacheData.getIntervals();
		}

		// get dates (for worker/run/day) after the cached log and calculate sum of intervals
		Map<Long, Pair<Date, Date>> map = repository.getActivityLogDatesForSpentTimeCalculation(wda, latestWALId);

		// Starts at 0, so when the query returns no logs the cache is updated with last id 0.
		Long maxId = 0L;
		for (Map.Entry<Long, Pair<Date, Date>> logInterval : map.entrySet()) {
			Pair<Date, Date> datePair = logInterval.getValue();
			intervals.add(datePair.getLeft(), datePair.getRight());

			Long walId = logInterval.getKey();
			if (walId > maxId) {
				maxId = walId;
			}
		}
		workerActivityLogCache.updateIntervalCache(nativeWorkerId, runUUID, maxId, intervals, day);
		wda.setSpendTime(intervals.toDurationSeconds());
		logger.debug("Updated spent time for wda {}", wda.getId());
	}

	/**
	 * Same as the five-argument form, with spend time recalculated.
	 */
	@Override
	public void updateTotal(String runUUID, String nativeWorkerId, String assignmentId,
			WorkerActivityContainerDTO activityContainerDTO) {
		updateTotal(runUUID, nativeWorkerId, assignmentId, activityContainerDTO, true);
	}

	/**
	 * Counts an assignment once toward the day's answer total. It acts only while the log's total
	 * is still 0: it adds one to the day, optionally recomputes spend time, sets the log total to
	 * 1, moves the day's last activity forward to the submit time, and merges and flushes the day
	 * record. Any exception inside is logged and rethrown wrapped in a RuntimeException.
	 */
	@Override
	public void updateTotal(String runUUID, String nativeWorkerId, String assignmentId,
			WorkerActivityContainerDTO activityContainerDTO, boolean calculateSpendTime) {
		WorkerActivityLog wal = activityContainerDTO != null ? activityContainerDTO.workerActivityLog
				: getWorkerActivityLog(assignmentId);

		// Without a container, the day record is only looked up, not created; if none exists, the
		// first use below throws inside the try and is rethrown wrapped.
		WorkerDayActivity wda = activityContainerDTO != null ? activityContainerDTO.workerDayActivity
				: getWorkerDayActivity(runUUID, nativeWorkerId, wal.getCreationDate());
		try {
			if (wal.getAnswersTotal() == 0) {
				// update wda activity
				wda.addAnswersTotal(1);
				if (calculateSpendTime) {
					calculateSpendTime(wda);
				}

				wal.setAnswersTotal(1);

				Date submitTime = wal.getSubmitTime();
				Date lastActivity = wda.getLastActivity();
				// A null last activity takes any submit time; otherwise only a later submit time
				// replaces it, so the value never moves backwards. A null submit time leaves it
				// unchanged.
				if (submitTime != null && lastActivity == null) {
					wda.setLastActivity(submitTime);
				} else if (submitTime != null && submitTime.after(lastActivity)) {
					wda.setLastActivity(submitTime);
				}

				workerDayActivityRepository.merge(wda);
				// Sends the pending day-record change to the database now rather than at commit.
				workerDayActivityRepository.flush();
			}
		} catch (Exception ex) {
			logger.error("Could not update total worker activity for Run={}, Worker={}, Assignment={}",
					new Object[] { runUUID, nativeWorkerId, assignmentId });
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Returns all logs of one worker in one run, across every day.
	 */
	@Override
	public List<WorkerActivityLog> getByRunUUID(String runUUID, String nativeWorkerId) {
		SimpleCriteriaBuilder builder = SimpleCriteriaBuilder.getInstance();
		builder.add(SimpleCriteriaBuilder.Expression.forName("nativeWorkerId").eq(nativeWorkerId))
				.add(SimpleCriteriaBuilder.Expression.forName("runUUID").eq(runUUID));
		List<WorkerActivityLog> logRecords = repository.findAll(builder);
		return logRecords;
	}

	@Override
	public String getLatestAssignmentId(Run run, String nativeWorkerId) {
		return repository.getLatestAssignmentId(run, nativeWorkerId);
	}

	/**
	 * Counts the worker's logs that have a submit time. An empty run list adds no run filter, so
	 * logs from every run are counted.
	 */
	@Override
	public Integer getSubmittedCount(String nativeWorkerId, List<String> runUUIDs) {
		SimpleCriteriaBuilder builder = SimpleCriteriaBuilder.getInstance();
		builder.add(SimpleCriteriaBuilder.Expression.forName("submitTime").ne(null))
				.add(SimpleCriteriaBuilder.Expression.forName("nativeWorkerId").eq(nativeWorkerId));
		if (!runUUIDs.isEmpty()) {
			builder.add(SimpleCriteriaBuilder.Expression.forName("runUUID").in(runUUIDs.toArray()));
		}
		return repository.getRowCount(builder);
	}

	/**
	 * A raw cast adapts the activity-log repository to the generic type the base service expects.
	 */
	@Override
	protected IGenericRepository<WorkerActivityLog, Long> getRepository() {
		return (IGenericRepository) repository;
	}

	/**
	 * Returns null when no log has this assignment id; callers that use the result without a check
	 * need the log to exist.
	 */
	private WorkerActivityLog getWorkerActivityLog(String assignmentId) {
		return repository.getByProperty("assignmentId", assignmentId);
	}

	/**
	 * Looks up the day record for the log's run, worker and creation day. If there is none, it
	 * creates one copying the log's worker, run, campaign and question type, dated at midnight of
	 * the log's day, then merges and flushes it.
	 */
	private WorkerDayActivity getOrCreateWorkerDayActivity(WorkerActivityLog workerActivityLog) {
		String runUUID = workerActivityLog.getRunUUID();
		String nativeWorkerId = workerActivityLog.getNativeWorkerId();
		WorkerDayActivity workerDayActivity = getWorkerDayActivity(runUUID, nativeWorkerId,
				workerActivityLog.getCreationDate());

		if (workerDayActivity == null) {
			workerDayActivity = new WorkerDayActivity();
			workerDayActivity.setWorkerId(workerActivityLog.getWorkerId());
			workerDayActivity.setNativeWorkerId(nativeWorkerId);
			workerDayActivity.setRunId(workerActivityLog.getRunId());
			workerDayActivity.setRunUUID(runUUID);
			workerDayActivity.setCampaignId(workerActivityLog.getCampaignId());
			workerDayActivity.setCampaignUUID(workerActivityLog.getCampaignUUID());

			Date truncatedLogCreationDate = DateUtils.truncate(workerActivityLog.getCreationDate(),
					Calendar.DAY_OF_MONTH);
			workerDayActivity.setCreationDate(truncatedLogCreationDate);
			workerDayActivity.setQuestionType(workerActivityLog.getQuestionType());

			// merge returns the managed instance, and the reassignment makes later changes apply
			// to that instance rather than to the new object.
			workerDayActivity = workerDayActivityRepository.merge(workerDayActivity);

			// Sends the insert now, so a later query in this transaction for the same worker, run
			// and day can see the row.
			workerDayActivityRepository.flush();
			logger.debug("Created new WDA #{} for worker {}", workerDayActivity.getId(), nativeWorkerId);
		} else {
			logger.debug("Used existing WDA {}({})", workerDayActivity.getId(), workerDayActivity.getVersion());
		}
		return workerDayActivity;
	}

	/**
	 * Matches native worker id, run UUID and a creation date equal to midnight of the given date,
	 * so day records must be stored truncated to the day. With several matches an error is logged
	 * and the first row is used; with none it returns null.
	 */
	private WorkerDayActivity getWorkerDayActivity(String runUUID, String nativeWorkerId, Date date) {
		SimpleCriteriaBuilder cr = SimpleCriteriaBuilder.getInstance();
		cr.add(SimpleCriteriaBuilder.Expression.forName("nativeWorkerId").eq(nativeWorkerId));
		cr.add(SimpleCriteriaBuilder.Expression.forName("runUUID").eq(runUUID));

		// Example: 14:35 on a day becomes 00:00:00.000 of that day in the JVM default time zone.
		Date dateMidnight = DateUtils.truncate(date, Calendar.DAY_OF_MONTH);
		cr.add(SimpleCriteriaBuilder.Expression.forName("creationDate").eq(dateMidnight));
		
		List<WorkerDayActivity> r = workerDayActivityRepository.findAll(cr);

		if (r.size() > 1) {
			Object[] logParams = { DATE_FORMAT.print(date.getTime()), nativeWorkerId, runUUID };
			logger.error("WorkerDayActivity Count of ({}-{}-{}) is more than 1. By default used first row", logParams);
		}
		return Iterables.getFirst(r, null);
	}

	/**
	 * Builds an unsaved ASSIGNMENT log created now. Worker, question and assignment fields are
	 * filled only when those arguments are non-null, while run and hit must be present.
	 */
	private WorkerActivityLog newWorkerActivityLog(Run run, WorkerDTO workerDTO, AwsHit hit, Question question,
			AwsHitAssignment assignment) {
		WorkerActivityLog logRecord = new WorkerActivityLog();
		logRecord.setRunId(run.getId());
		logRecord.setCampaignUUID(run.getCampaign().getUuid());
		logRecord.setCampaignId(run.getCampaign().getId());
		if (workerDTO != null) {
			logRecord.setWorkerId(workerDTO.getWorkerId());
			logRecord.setNativeWorkerId(workerDTO.getNativeWorkerId());
		}
		logRecord.setHitId(hit.getUuid());
		logRecord.setRunUUID(run.getUuid());
		if (question != null) {
			logRecord.setQuestionUUID(question.getUuid());
			QuestionCategoryTypeEnum qc = question.getCategoryType();
			logRecord.setQuestionCategory(qc == null ? null : WorkerQuestionTypeEnum.valueOf(qc.name()));
			logRecord.setQuestionType(question.getWorkSetting());
		}
		if (assignment != null) {
			logRecord.setAssignmentId(assignment.getAssignmentId());
			logRecord.setSubmitTime(assignment.getSubmitTime());
			logRecord.setAcceptTime(assignment.getAcceptTime());
			if (logRecord.getSubmitTime() != null && logRecord.getAcceptTime() != null) {
				logRecord.setSpendTime((logRecord.getSubmitTime().getTime() - logRecord.getAcceptTime().getTime())
						/ 1000);
			}
		}
		logRecord.setCreationDate(new Date());
		logRecord.setWorkerActivityLogType(WorkerActivityLogType.ASSIGNMENT);
		return logRecord;
	}

	/**
	 * Marks the assignment's log as one accepted answer, with the assignment's price as reward and
	 * gold counts set to 0 because updateGold is true. It then rebuilds the day's reward and
	 * liability from all logs of that day. Liability stays 0 unless the worker has an endpoint
	 * driver id. In that case it is calculated from the reward, the driver, the question's max
	 * assignments and the number of master qualifications the run requires.
	 */
	@Override
	public void approveRetractedAssignmentInActivityLog(AwsHitAssignment assignment, Run run) {
		Worker worker = workerService.getByNativeId(assignment.getWorkerNativeId());
		int accept = 1;
		double reward = 0;
		double liability = 0;
		reward = assignmentPriceService.getAssingmentPrice(assignment);
		String driverId = worker.getEndpointDriverId();

		if (driverId != null) {
			Question question = run.getQuestion();
			Set<QualificationRequirement> requirements = qualificationService
					.getQualificationRequirementsByRun(run.getUuid());
			int sizeMasterQualificationRequired = QualificationUtil.getSizeMasterQualificationRequired(requirements);
			liability = retrievalService.calculateLiability(reward, driverId, question.getMaxAssignments(),
					sizeMasterQualificationRequired);
		}

		WorkerDTO workerDTO = new WorkerDTO(worker.getId(), worker.getNativeWorkerId());
		updateWorkerStats(run, workerDTO, assignment.getAwsHit(), run.getQuestion(), assignment, 0, 0, accept, 0,
				reward, liability, null, true);
		// Replaces the day's reward and liability with sums over the stored logs, overriding the
		// deltas applied in updateWorkerStats.
		updateTotalCost(assignment.getAssignmentId());
	}

	@Override
	public Date getLatestActivityDateForRun(String runUUID) {
		return repository.getLatestActivityDateForMultipleRuns(new String[] { runUUID });
	}

	@Override
	public Map<String, Date> getLatestActivityDateForRuns(String... runUUIDs) {
		return repository.getLatestActivityDateForRuns(runUUIDs);
	}

	@Override
	public Map<String, Date> getLatestActivityDatesForRuns(String... runUUIDs) {
		return repository.getLatestActivityDatesForRuns(runUUIDs);
	}

	@Override
	public Long getNumberOfProcessedTasksForPeriod(String runUUID, Date endDate) {
		return repository.getNumberOfProcessedTasksForPeriod(runUUID, endDate);
	}

	@Override
	public WorkerActivityLog getByAssignmentId(String assignmentId) {
		return repository.getByProperty("assignmentId", assignmentId);
	}

	@Override
	public List<Integer> getTaskResponseTimes(String runUUID, String nativeWorkerId) {
		return repository.getTaskResponseTimes(runUUID, nativeWorkerId);
	}

	@Override
	public Long getNumberOfTasksExcludingAssignment(String runUUID, String nativeWorkerId, String assignmentId) {
		return repository.getNumberOfTasksExcludingAssignment(runUUID, nativeWorkerId, assignmentId);
	}

	/**
	 * Recomputes the day record's reward and liability by summing them over every log of the same
	 * worker and run created on the log's day, then merges the day record. Does nothing if the
	 * assignment has no log.
	 */
	@Override
	public void updateTotalCost(String assignmentId) {
		WorkerActivityLog workerActivityLog = getWorkerActivityLog(assignmentId);
		if (workerActivityLog != null) {
			WorkerDayActivity workerDayActivity = getOrCreateWorkerDayActivity(workerActivityLog);
			String runUUID = workerActivityLog.getRunUUID();
			String nativeWorkerId = workerActivityLog.getNativeWorkerId();

			SimpleCriteriaBuilder cr = SimpleCriteriaBuilder.getInstance();
			cr.add(SimpleCriteriaBuilder.Expression.forName("nativeWorkerId").eq(nativeWorkerId));
			cr.add(SimpleCriteriaBuilder.Expression.forName("runUUID").eq(runUUID));
			Date dateMidnight = DateUtils.truncate(workerActivityLog.getCreationDate(), Calendar.DAY_OF_MONTH);
			// The range runs from midnight to one millisecond before the next midnight,
			// 00:00:00.000 to 23:59:59.999, so logs from the next day are not included.
			Date tmp = DateUtils.addDays(dateMidnight, 1);
			Date dateMidnightNext = DateUtils.addMilliseconds(tmp, -1);
			cr.add(SimpleCriteriaBuilder.Expression.forName("creationDate").between(dateMidnight, dateMidnightNext));

			List<WorkerActivityLog> r = repository.findAll(cr);

			double liability = 0;
			double reward = 0;
			for (WorkerActivityLog log : r) {
				liability += log.getLiability();
				reward += log.getReward();
			}

			workerDayActivity.setLiability(liability);
			workerDayActivity.setReward(reward);
			workerDayActivityRepository.merge(workerDayActivity);
		}
	}

	/**
	 * Moves both the activity logs and the day records of a run to the target campaign, so their
	 * campaign ids and UUIDs keep matching.
	 */
	@Override
	public void switchRunCampaign(Long runId, Long targetCampaignId, String targetCampaignUuid) {
		repository.switchCampaign(runId, targetCampaignId, targetCampaignUuid);
		workerDayActivityRepository.switchCampaign(runId, targetCampaignId, targetCampaignUuid);
		logger.debug("Switched worker activity logs from run {} to campaign {}", runId, targetCampaignId);
	}

	/**
	 * Deletes the assignment's log, clears the worker's cached spend-time intervals, and subtracts
	 * the log's counts and amounts from the day record. A day record whose answer total reaches 0
	 * is deleted; otherwise its spend time is recomputed from the remaining logs.
	 */
	@Override
	public void deleteAssignmentLog(String assignmentId) {
		WorkerActivityLog wal = repository.getByProperty("assignmentId", assignmentId);
		if (wal != null) {

			repository.delete(wal);
			// The cached intervals still include the deleted log, so they are cleared before any
			// recalculation.
			workerActivityLogCache.invalidateWorkerCache(wal.getNativeWorkerId());

			WorkerDayActivity wda = getWorkerDayActivity(wal.getRunUUID(), wal.getNativeWorkerId(), wal.getCreationDate());

			if (wda != null) {
				retractAssignmentStatsFromDayStats(wda, wal);

				// A total of 0 means no counted answers remain for this day; for example, a day
				// total of 1 minus the log's 1.
				if (wda.getAnswersTotal() == 0) {
					workerDayActivityRepository.delete(wda);
				} else {
					List<WorkerDayActivity> wdas = Arrays.asList(wda);
					// With the cache cleared, calculateSpendTime rebuilds the intervals from the
					// logs that remain stored.
					recalculateWorkerDayActivities(wdas);
				}

			}
		} else {
			logger.warn("Assignment ID {} passed for deletion does not have activity log", assignmentId);
		}

	}

	/**
	 * Subtracts the log's reward, liability, bonus, accepted, rejected and total answers, gold
	 * counts and majority counts from the day record. Example: a day reward of 5.0 minus a log
	 * reward of 1.5 leaves 3.5.
	 */
	private void retractAssignmentStatsFromDayStats(WorkerDayActivity wda, WorkerActivityLog wal) {
		wda.setReward(wda.getReward() - wal.getReward());
		wda.setLiability(wda.getLiability() - wal.getLiability());
		wda.setBonus(wda.getBonus() - wal.getBonus());

		wda.setAnswersAccepted(wda.getAnswersAccepted() - wal.getAnswersAccepted());
		wda.setAnswersRejected(wda.getAnswersRejected() - wal.getAnswersRejected());
		wda.setAnswersTotal(wda.getAnswersTotal() - wal.getAnswersTotal());

		wda.setRightGoldAnswers(wda.getRightGoldAnswers() - wal.getRightGoldAnswers());
		wda.setWrongGoldAnswers(wda.getWrongGoldAnswers() - wal.getWrongGoldAnswers());

		wda.setTotalMajorityCount(wda.getTotalMajorityCount() - wal.getTotalMajorityCount());
		wda.setWorkerMajorityCount(wda.getWorkerMajorityCount() - wal.getWorkerMajorityCount());
	}
}
