/*
 * Reads worker statistics from three repositories: day-activity statistics, advanced worker
 * statistics and advanced qualification statistics, each with a matching count method. The
 * day-activity path alone does more than delegate. When the criteria involve a run, it looks up
 * that run and, for human-task runs with a public accuracy-based qualification, sets each worker's
 * qualification score and QUALIFIED or REJECTED status from stored scores. All work runs inside
 * the class-level transaction.
 */
package com.zallero.requester.service.worker.impl;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.CustomQualification;
import com.zallero.requester.model.QualificationRequirement;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.workers.BaseWorkerStatistics;
import com.zallero.requester.service.qualification.IQualificationService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.worker.IWorkerQualificationService;
import com.zallero.requester.service.worker.IWorkerStatisticsService;
import com.zallero.requester.util.QualificationUtil;
import com.zallero.worker.model.enums.WorkerQualificationStatusEnum;
import com.zallero.dorsadex.repository.worker.IAdvancedQualificationWorkerRepository;
import com.zallero.dorsadex.repository.worker.IAdvancedWorkerRepository;
import com.zallero.dorsadex.repository.worker.IWorkerDayActivityRepository;
import com.zallero.dorsadex.repository.worker.impl.WorkerDayActivityRepository;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * {@link Service} provide methods to read worker statistics through
 * {@link IAdvancedWorkerRepository}, {@link IAdvancedQualificationWorkerRepository}
 * and {@link IWorkerDayActivityRepository}.
 */
@Service
@Transactional
public class WorkerStatisticsService implements IWorkerStatisticsService {
	@Autowired
	private IAdvancedWorkerRepository advancedWorkerRepository;
	@Autowired
	private IAdvancedQualificationWorkerRepository advancedQualificationWorkerRepository;
	@Autowired
	private IWorkerDayActivityRepository workerDayActivityRepository;
	@Autowired
	private IQualificationService qualificationService;
	@Autowired
	private IRunService runService;
	@Autowired
	private IWorkerQualificationService workerQualificationService;

	@Override
	@Transactional
	public List<BaseWorkerStatistics> getWorkerStatistics(SimpleCriteriaBuilder criteria, boolean loadQualifications) {
		// The loadQualifications flag is passed straight to the repository and controls whether
		// qualification data is loaded with the rows.
		List<BaseWorkerStatistics> workerStatistics = workerDayActivityRepository.getWorkerStatistics(criteria,
				loadQualifications);
		// Scores are filled only when the criteria reference a run, because the fill step takes
		// its run from the returned rows.
		if (WorkerDayActivityRepository.isRunUsed(criteria))
			fillWorkerQualificationScore(workerStatistics);

		return workerStatistics;
	}

	@Override
	@Transactional
	public List<BaseWorkerStatistics> getWorkerStatistics(SimpleCriteriaBuilder criteria) {
		// The two shorter overloads always load qualifications.
		return getWorkerStatistics(criteria, true);
	}

	@Override
	@Transactional
	public List<BaseWorkerStatistics> getWorkerStatistics(String nativeWorkerId) {
		SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance();
		// Filters on one worker's native id under the query alias "l"; the result can hold several
		// rows for that worker.
		criteria.add(SimpleCriteriaBuilder.Expression.forName("l.nativeWorkerId").eq(nativeWorkerId));
		return getWorkerStatistics(criteria);
	}

	@Override
	@Transactional
	public int getWorkerStatisticsCount(SimpleCriteriaBuilder criteria) {
		return workerDayActivityRepository.getWorkerStatisticsCount(criteria);
	}

	@Override
	@Transactional
	public List<BaseWorkerStatistics> getAdvancedWorkerStatistics(SimpleCriteriaBuilder criteria) {
		return advancedWorkerRepository.getWorkerStatistics(criteria);
	}

	@Override
	@Transactional
	public int getAdvancedWorkerStatisticsCount(SimpleCriteriaBuilder criteria) {
		return advancedWorkerRepository.getWorkerStatisticsCount(criteria);
	}

	@Override
	@Transactional
	public List<BaseWorkerStatistics> getAdvancedQualificationWorkerStatistics(SimpleCriteriaBuilder criteria) {
		return advancedQualificationWorkerRepository.getWorkerStatistics(criteria);
	}

	@Override
	@Transactional
	public int getAdvancedQualificationWorkerStatisticsCount(SimpleCriteriaBuilder criteria) {
		return advancedQualificationWorkerRepository.getWorkerStatisticsCount(criteria);
	}

	private void fillWorkerQualificationScore(List<BaseWorkerStatistics> stats) {
		if (CollectionUtils.isNotEmpty(stats)) {
			// The run is taken from the first row only, so all rows are treated as belonging to
			// that run; an empty or null list skips the whole step.
			String runUUID = stats.get(0).getRunUUID();
			Run run = runService.getByUUID(runUUID);
			// Only human-task runs are scored; other runs keep the scores and statuses the
			// repository returned.
			if (run.isHumanTask()) {
				Set<QualificationRequirement> qualificationRequirements = qualificationService
						.getQualificationRequirementsByRun(runUUID);
				CustomQualification customQualification = QualificationUtil
						.getPublicAccuracyBasedQualification(qualificationRequirements);

				// Without a public accuracy-based qualification among the run's requirements,
				// nothing is changed.
				if (customQualification != null) {
					// Scores are looked up within the licenses of the run's workforce, copied into
					// a set for the query.
					Set<String> licenseUUIDs = new HashSet<String>(run.getDescription().getWorkforce().getLicenseUUIDs());

					Set<String> nativeWorkerIds = getNativeWorkerIds(stats);
					// One batched query covers the run's sandbox mode and the qualification id,
					// and it returns scores keyed by native worker id.
					Map<String, Integer> workerScores = workerQualificationService.getWorkerScores(nativeWorkerIds,
							licenseUUIDs, run.isSandboxInd(), customQualification.getId());
					for (BaseWorkerStatistics stat : stats) {
						Integer score = workerScores.get(stat.getNativeWorkerId());

						if (score != null) {
							// The threshold is inclusive: with a threshold of 70, a score of 70 is
							// QUALIFIED and 69 is REJECTED.
							if (score.compareTo(customQualification.getThreshold()) >= 0)
								stat.setQualificationStatus(WorkerQualificationStatusEnum.QUALIFIED);
							else
								stat.setQualificationStatus(WorkerQualificationStatusEnum.REJECTED);
						}

						// Runs for every row, so a worker with no stored score gets a null score
						// while keeping its previous status.
						stat.setScore(score);
					}
				}
			}

		}
	}

	private Set<String> getNativeWorkerIds(List<BaseWorkerStatistics> stats) {
		// A set removes duplicate ids when one worker appears in several rows.
		Set<String> nativeWorkerIds = new HashSet<String>();
		for (BaseWorkerStatistics stat : stats) {
			nativeWorkerIds.add(stat.getNativeWorkerId());
		}
		return nativeWorkerIds;
	}

}
