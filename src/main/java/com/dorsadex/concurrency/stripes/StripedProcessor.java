/*
 * Runnable that is handed a striped object to process before running.
 */
package com.dorsadex.concurrency.stripes;

public interface StripedProcessor<T extends StripedObject> extends Runnable {

	void setStripedObject(T stripedObject);
}
