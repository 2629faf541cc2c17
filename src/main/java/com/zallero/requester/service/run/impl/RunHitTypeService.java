/*
 * Creates crowd hit types for runs and keeps each run's list of hit types current.
 * updatedRunHitTypeForCrowd fetches the run, gets a new hit type id through getOrCreateHitType and
 * records it on the run. Creation goes through a crowd client, which is given the question's
 * qualification requirements and, when global preferences enable it, a notification context.
 * Before creation a use case may be synced with the crowd's license once per license, which is
 * tracked in an in-memory index shared by all callers of this service.
 */
package com.zallero.requester.service.run.impl;

import com.zallero.account.model.Preference;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.crowdcontrol.mturk.endpoint.IClientFactory;
import com.zallero.crowdcontrol.mturk.endpoint.bean.IClient;
import com.zallero.crowdcontrol.mturk.utils.AmazonNotificationContext;
import com.zallero.requester.model.QualificationRequirement;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.usecase.WorkSetting;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.requester.service.qualification.IQualificationService;
import com.zallero.requester.service.run.IRunHitTypeService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.mes.RunHitType;
import com.google.common.collect.Sets;
import com.dorsadex.service.properties.RunHitTypeProperties;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RunHitTypeService implements IRunHitTypeService {

	private static final Logger logger = LoggerFactory.getLogger(RunHitTypeService.class);

	@Autowired
	private IRunService runService;

	@Autowired
	private IClientFactory clientFactory;

	@Autowired
	private IPreferenceService preferenceService;

	@Autowired
	private IQualificationService qualificationService;

	@Autowired
	private RunHitTypeProperties hitTypeProperties;

	/**
	 * Maps a work setting id to the license ids it has already been synced with; it lives only in
	 * memory, so a restarted process syncs again.
	 */
	private Map<Long, Set<Long>> synchedUseCaseIdIndex = new ConcurrentHashMap<Long, Set<Long>>();

	@Override
	public void updatedRunHitTypeForCrowd(Long runId, Crowd crowd, boolean reworkHitType) {
		// Nothing is added or saved when hit type creation failed and returned null.
		Run run = runService.fetchByIdExclusive(runId);
		String hitTypeId = getOrCreateHitType(run, crowd, false, reworkHitType);
		if (hitTypeId != null) {
			run.addRunHitTypeForCrowd(crowd, hitTypeId, false, reworkHitType);
			runService.save(run);

		}
	}

	@Override
	public String getOrCreateHitType(Run run, Crowd crowd, boolean runPriceChanged, boolean rework) {
		// Use case sync happens only when the properties force it and the crowd's license is a
		// virtualizer driver.
		if (hitTypeProperties.isForcedCategorySyncOnHitTypeCreation() && crowd.getLicense().isVirtualizerDriver()) {
			syncTaskUseCase(run, crowd);
		}
		// Any failure while creating the hit type is logged and turned into a null return, so
		// callers have to check for null.
		try {
			return getUpdatedHitType(run, crowd, runPriceChanged, rework);
		} catch (Exception e) {
			logger.error("Cannot update hitType for run '{}'", run.getUuid(), e);
		}
		return null;
	}

	@Override
	public void removeNonActualTypes(long runId) {
		Run run = runService.getById(runId);
		Iterator<RunHitType> hitTypeIterator = run.getHitTypes().iterator();

		while (hitTypeIterator.hasNext()) {
			RunHitType hitType = hitTypeIterator.next();
			// Hit types not marked actual are dropped through the iterator, which avoids a
			// ConcurrentModificationException, and the run is saved afterwards.
			if (!hitType.isActual()) {
				hitTypeIterator.remove();
				logger.debug("Removed not actual HIT type '{}' from run #{}", hitType.getHitTypeId(), run.getUuid());
			}
		}

		runService.save(run);
	}

	private void setupNotifications(IClient client, String hitTypeId) {
		Map<String, Preference> prefs = preferenceService.getAllGlobalPreferences();
		// A notification is set only when ACCEPT_HIT_NOTIFICATIONS is true and HIT_EVENTS holds a
		// non-empty JSON context; otherwise the hit type gets none.
		if (prefs != null) {

			Preference preference = prefs.get(PreferenceKeys.ACCEPT_HIT_NOTIFICATIONS.toString());
			if (preference != null && preference.getBooleanValue()) {
				preference = prefs.get(PreferenceKeys.HIT_EVENTS.toString());
				if (preference != null && StringUtils.isNotEmpty(preference.getStringValue())) {
					AmazonNotificationContext nc = AmazonNotificationContext.fromJson(preference.getStringValue());
					client.setHITTypeNotification(hitTypeId, nc);
				}
			}
		}
	}

	private String getUpdatedHitType(Run run, Crowd crowd, boolean runPriceChanged, boolean rework) {
		IClient client = clientFactory.getClient(crowd, run.isSandboxInd());
		Set<QualificationRequirement> requirements =
			qualificationService.getActualQualificationRequirementsForCrowd(run.getQuestion(), crowd, true);

		String hitTypeId = client.createHITType(run, crowd, runPriceChanged, rework, requirements);
		// A null id from the client becomes an exception, which getOrCreateHitType catches and
		// reports as null.
		if (hitTypeId == null) {
			throw new RuntimeException("Hit type is empty");
		}

		Object[] logParams = {run.getUuid(), crowd.getId(), hitTypeId};
		logger.info("Created new hit type for run #{} on crowd '{}' : '{}'", logParams);
		setupNotifications(client, hitTypeId);

		return hitTypeId;
	}

	private void syncTaskUseCase(Run run, Crowd crowd) {
		WorkSetting useCase = run.getQuestion().getWorkSetting();

		// Calling putIfAbsent and then get leaves one shared set per use case even when two
		// threads add it at once.
		synchedUseCaseIdIndex.putIfAbsent(useCase.getId(), Sets.<Long>newHashSetWithExpectedSize(1));
		Set<Long> synchedLicenseIds = synchedUseCaseIdIndex.get(useCase.getId());

		Long licenseId = crowd.getLicense().getId();
		// The category and use case are pushed to the license's client only the first time this
		// license is seen, and later calls for the same pair skip the remote call.
		if (!synchedLicenseIds.contains(licenseId)) {
			logger.debug("Run '{}' requires use case '{}' sync", run.getUuid(), useCase.getPublicId());
			IClient client = clientFactory.getClient(crowd, run.isSandboxInd());
			//synch use case with license
			client.syncCategories(Collections.singletonList(useCase.getCategory()), Collections.singletonList(useCase));
			logger.info("Use case '{}' was synched", useCase.getPublicId());
			synchedLicenseIds.add(licenseId);
		}
	}
}
