package com.zallero.requester.export;

import com.zallero.requester.service.file.impl.SnapshotBuilderContext;

/**
 * The facade for exports of submission requests. 
 *
 */
public interface ISubmissionExporter {
	/** 
	 * Export submissions based on settings in context to responding output.
	 * 
	 * @param context export context parameters
	 */
	public void export (final SnapshotBuilderContext context);
}
