package com.zallero.requester.service.run;

import com.zallero.requester.model.Question;
import com.zallero.requester.model.json.RunEstimatesModel;
import com.zallero.dorsadex.model.task.CrowdPrice;

import java.util.Set;

/**
 * Methods for enumerating real cost of Run. Most functionality is related to
 * replacing `Crowd.Any` and 'Crowd.All' from task_properties with real value in
 * json part of `run_estimates`
 *
 */
public interface IRunCostEstimator {

	/**
	 * method for recomputing estimated cost of the run
	 * 
	 * @param question
	 *            Question the run is based on
	 * @param runEstimates
	 *            Pojo container that contain all neccessary info about cost of run
	 */
	void recalculateCosts(Question question, RunEstimatesModel runEstimates);

	/**
	 * 
	 * 
	 * @param runId
	 *            database Id of Run that need to process
	 * @param assignmentCount
	 *            number of people per HIT
	 * @return cost of Run in human mode for specific number of
	 *         Assignments
	 */
	double calculateRunCost(long runId, int assignmentCount);

	/**
	 * 
	 * @param crowdPrices
	 *            set of prices per assignment
	 * @param hitCount
	 *            number of HITs
	 * @param assignmentCount
	 *            assignments per HIT
	 * @return full cost of Run
	 */
	double calculateRunCost(Set<CrowdPrice> crowdPrices, int hitCount, int assignmentCount);
}
