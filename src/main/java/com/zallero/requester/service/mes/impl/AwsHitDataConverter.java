package com.zallero.requester.service.mes.impl;

import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitQuestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that group or flatten hits and questions; every method builds a new mutable
 * collection and leaves its input unchanged.
 */
public class AwsHitDataConverter {

	/**
	 * Maps AWS hits to their runs ids.
	 *
	 * @param hits
	 *            source hit collection.
	 * @return map from run id to hit collection.
	 */
	public static Map<Long, List<AwsHit>> toRunIdMap(Collection<AwsHit> hits) {
		Map<Long, List<AwsHit>> result = new HashMap<>();
		for (AwsHit hit : hits) {
			// Every hit must have a run, or this line throws a NullPointerException; hits of one
			// run keep their input order in the list.
			Long runId = hit.getRun().getId();
			if (result.get(runId) == null) {
				result.put(runId, new ArrayList<>());
			}
			result.get(runId).add(hit);
		}
		return result;
	}

	/**
	 * Returns id list for the AWS hits list.
	 *
	 * @param hits
	 *            the hit list to convert.
	 * @return the id list.
	 */
	public static List<Long> toIdList(List<AwsHit> hits) {
		// The result keeps the input order and also keeps duplicate and null ids.
		List<Long> ids = new ArrayList<>();
		for (AwsHit hit : hits) {
			ids.add(hit.getId());
		}
		return ids;
	}

	/**
	 * Converts hit questions collection to id collection.
	 *
	 * @param questions
	 *            the hit questions collection to convert.
	 * @return the ids list.
	 */
	public static List<Long> toHitQuestionIdList(Collection<AwsHitQuestion> questions) {
		List<Long> ids = new ArrayList<>();
		for (AwsHitQuestion q : questions) {
			ids.add(q.getId());
		}
		return ids;
	}

}
