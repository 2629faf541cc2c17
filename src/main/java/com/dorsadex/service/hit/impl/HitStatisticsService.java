/*
 * Counts the hits of a set of runs by processing status and folds them into three totals:
 * successful, failed during submission, and pending. The hit service returns the per-status counts
 * in one call, and statuses outside these three groups are not counted.
 */
package com.dorsadex.service.hit.impl;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.service.task.IHitService;
import com.dorsadex.service.hit.HitSubmissionStatistics;
import com.dorsadex.service.hit.IHitStatisticsService;

import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class HitStatisticsService implements IHitStatisticsService {
	@Autowired
	private IHitService hitService;

	@Override
	@Transactional
	public HitSubmissionStatistics calculateSubmissionStatistics(SimpleCriteriaBuilder runCriteria) {
		Map<AwsHitProcessingStatusEnum, Long> result = hitService.getHitStatusForRuns(runCriteria);
		int successfulSubmissions = 0;
		int failedSubmissions = 0;
		int pendingSubmissions = 0;
		// A status lands in at most one bucket because the else-if chain tests DONE, then
		// FAULT_DURING_SUBMISSION, then the pending set. Each long count is narrowed with intValue
		// before it is added.
		for (Map.Entry<AwsHitProcessingStatusEnum, Long> entry : result.entrySet()) {
			AwsHitProcessingStatusEnum item = entry.getKey();
			Long value = entry.getValue();
			if (item == AwsHitProcessingStatusEnum.DONE) {
				successfulSubmissions += value.intValue();
			} else if (item == AwsHitProcessingStatusEnum.FAULT_DURING_SUBMISSION) {
				failedSubmissions += value.intValue();
			} else if (ArrayUtils.contains(AwsHitProcessingStatusEnum.PENDING_STATUSES, item)) {
				pendingSubmissions += value.intValue();
			}
		}
		return new HitSubmissionStatistics(successfulSubmissions, failedSubmissions, pendingSubmissions);
	}
}
