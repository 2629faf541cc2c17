package com.dorsadex.concurrency.stripes;

import java.io.Serializable;

/**
 * Task that can be executed by {@link DistStripedExecutorService}.
 */
public interface StripedObject extends Runnable, Serializable {

	/** stripe to run the stripe object in */
	String getStripe();

	/** task object id for unique identification */
	Object getTaskId();
}
