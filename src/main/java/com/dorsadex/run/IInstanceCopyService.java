/*
 * Contract for copying a run per configuration and user, plus queries on step suffix length, input
 * data and runs with data.
 */
package com.dorsadex.run;

import com.zallero.account.model.User;
import com.zallero.requester.model.Run;

import java.util.List;

public interface IInstanceCopyService {

	Run copyInstance(InstanceCopyConfiguration copyConfig, User user);

	int getMaxStepSuffixLength(Run originalInstance);

	boolean checkInputDataExists(Run originalInstance);

	List<Long> getRunIdsWithData(List<Run> unfinishedRuns);

}
