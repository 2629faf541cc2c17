/*
 * Saves a batch of recorder scripts keyed by uuid, reusing a stored script wherever one already
 * has the same uuid. saveRecorderScripts loads the matching stored scripts and copies content and
 * machine config uuid onto them. It then puts them back into the map and saves every map value in
 * one repository call, inside the class-level transaction.
 */
package com.zallero.requester.service.recorder.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.RecorderScript;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.recorder.IRecorderService;
import com.zallero.dorsadex.repository.recorder.IRecorderScriptRepository;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RecorderService extends BaseService<RecorderScript, Long> implements IRecorderService {

	@Autowired
	private IRecorderScriptRepository recorderScriptRepository;

	@Override
	public void saveRecorderScripts(Map<String, RecorderScript> recorderScripts) {
		// Only stored scripts whose uuid is among the map keys are loaded. A key with no stored
		// match keeps its passed object, which goes to saveOrUpdate unchanged.
		List<RecorderScript> currentScripts = recorderScriptRepository.findByProperty("uuid", recorderScripts.keySet());
		for (RecorderScript currentScript : currentScripts) {
			String uuid = currentScript.getUuid();
			RecorderScript passedRecorderScript = recorderScripts.get(uuid);
			
			currentScript.setContent(passedRecorderScript.getContent());
			currentScript.setMachineConfigUuid(passedRecorderScript.getMachineConfigUuid());
			// The caller's map is changed in place, so after the call it holds the stored entities
			// rather than the objects it passed in.
			recorderScripts.put(uuid, currentScript);
		}
		recorderScriptRepository.saveOrUpdate(recorderScripts.values());
	}
	
	@Override
	protected IGenericRepository<RecorderScript, Long> getRepository() {
		return recorderScriptRepository;
	}

}
