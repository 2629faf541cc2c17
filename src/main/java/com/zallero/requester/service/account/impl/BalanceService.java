/*
 * Computes two money figures: a user's current balance from the account's default license, and the
 * projected spending of a list of runs from their cost statistics. Both return zero rather than
 * null when there is nothing to compute.
 */
package com.zallero.requester.service.account.impl;

import com.zallero.account.model.License;
import com.zallero.account.model.User;
import com.zallero.crowdcontrol.service.task.ITaskInfoService;
import com.zallero.requester.dto.RunCostStatisticsDTO;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.account.IBalanceService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.dorsadex.utils.RunUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class BalanceService implements IBalanceService {
	
	@Autowired
	private IRunService runService;
	
	@Autowired
	private ITaskInfoService taskInfoService;

	@Override
	public BigDecimal getBalanceForUser(User user) {
		BigDecimal result = BigDecimal.ZERO;
		if (user != null) {
			License defaultLicense = user.getAccount().getDefaultLicense();
			if (defaultLicense != null) {
				Double balanceValue = defaultLicense.getBalanceValue();
				// Going through String.valueOf uses the double's short decimal form, so 0.1 stays
				// 0.1 instead of its long binary expansion. setScale then rounds half up, for
				// example 12.345 becomes 12.35.
				BigDecimal currentBalance = new BigDecimal(String.valueOf(balanceValue));
				result = currentBalance.setScale(2, RoundingMode.HALF_UP);
			}
		}
	
		return result;
	}
	
	@Override
	public BigDecimal getProjectedSpending(List<Run> tasks) {
		BigDecimal projectedSpending = BigDecimal.ZERO;

		if (CollectionUtils.isNotEmpty(tasks)) {
			Long[] taskIds = RunUtils.getRunIDs(tasks);
			Map<Long, RunCostStatisticsDTO> map = runService.getRunsAdvancedCostStatistics(true, taskIds);
			if (map != null) {
				for (Run task : tasks) {
					RunCostStatisticsDTO runStatistics = map.get(task.getId());
					if (runStatistics != null) {
						BigDecimal estimatedPayment = taskInfoService.calculateEstimatedPayment(runStatistics, null);
						// Only positive estimates are added, and runs without statistics are
						// skipped, so payments of 5, -2 and 3 sum to 8.
						if (estimatedPayment.compareTo(BigDecimal.ZERO) > 0) {
							projectedSpending = projectedSpending.add(estimatedPayment);
						}
					}
				}
			}
		}
		return projectedSpending;
	}
}
