package com.zallero.requester.model.workers;

import java.io.Serializable;

/**
 * Response time statistics of the workers of a run or campaign, for business rules.
 */
public class WorkerResponseStatistics implements Serializable {

	/**
	 * The class holds no fields; only its serialization version is fixed.
	 */
	private static final long serialVersionUID = 1L;
}
