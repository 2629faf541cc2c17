package com.zallero.requester.service.run.impl;

import com.zallero.requester.model.Run;
import com.zallero.requester.service.event.IMailNotificationSendService;
import com.zallero.requester.service.run.IRunService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RunProcessingIssuesService {

	private final static Logger logger = LoggerFactory.getLogger(RunProcessingIssuesService.class);

	@Autowired
	private IRunService runService;

	@Autowired
	private IMailNotificationSendService notificationSendingService;

	/**
	 * Marks the Run with the processing issues flag and sends a notification e-mail.
	 *
	 * @param runUUID UUID of problem Run
	 * @return Run ID, or -1 if there is no Run with the given UUID.
	 */
	public long setHasProcessingIssuesByUUID(String runUUID) {
		Run run = runService.getByUUID(runUUID);
		if (run != null) {
			run.setHasProcessingIssues(true);

			logger.debug("Marked run #{} with processing issues flag", runUUID);
			notificationSendingService.sendEmailProcessingIssues(runUUID);

			runService.save(run);
			return run.getId();
		}
		return -1;
	}
}
