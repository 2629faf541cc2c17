package com.zallero.requester.model.workers;

import java.io.Serializable;

/**
 * Relative rank statistics of the workers of a run or campaign, for business rules.
 */
public class RelativeRankStatistics implements Serializable {

	/**
	 * Fixed, so serialized instances stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;
}
