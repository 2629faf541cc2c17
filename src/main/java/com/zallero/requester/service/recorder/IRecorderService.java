/*
 * Service contract for recorder scripts, adding to the inherited generic operations a bulk save of
 * scripts keyed by uuid.
 */
package com.zallero.requester.service.recorder;

import com.zallero.requester.model.RecorderScript;
import com.zallero.requester.service.IBaseService;

import java.util.Map;

public interface IRecorderService extends IBaseService<RecorderScript, Long> {
	
	/**
	 * Save scripts
	 * @param recorderScripts
	 */
	public void saveRecorderScripts(Map<String, RecorderScript> recorderScripts);
}
