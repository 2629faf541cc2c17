/*
 * Checks whether licenses can pay for work: from crowd prices with task and assignment counts,
 * from a stored run id, or from a cost the caller has already computed.
 */
package com.zallero.requester.service.run;

import com.zallero.account.model.License;
import com.zallero.dorsadex.model.task.CrowdPrice;

import java.util.Collection;
import java.util.Set;

public interface ISufficientFundsValidator {

  /**
   * Returns the licenses that lack balance instead of a boolean, sized from the expected task
   * count times assignments.
   */
  Collection<License> getLicenseWithInsufficientBalance(Set<CrowdPrice> crowdPrices, int expectGeneratedTasksCount,
      int assignmentCount);

  boolean hasFundsForRun(Long runId, int assignmentCount);

  boolean hasFundsForRun(Set<CrowdPrice> crowdPrices, double expectCost);

}
