/*
 * Repository contract for RecorderScript entities keyed by Long, adding no methods.
 */
package com.zallero.dorsadex.repository.recorder;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.RecorderScript;

public interface IRecorderScriptRepository extends IGenericRepository<RecorderScript, Long> {
}
