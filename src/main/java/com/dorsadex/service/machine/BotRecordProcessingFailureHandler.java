/*
 * Records a failed bot record execution. It logs the failure, stores an error event with a
 * shortened message, bumps the hit's retry attempt count, registers the execution attempt, and
 * then removes the record from the execution monitor. ThreadDeath and stopped records skip the
 * tracking. Each tracking step catches and logs its own exceptions, so one failing does not block
 * the next.
 */
package com.dorsadex.service.machine;

import com.zallero.crowdcontrol.webharvest.AwsHitDto;
import com.zallero.crowdcontrol.webharvest.CampaignDto;
import com.zallero.crowdcontrol.webharvest.RunDto;
import com.zallero.requester.service.event.impl.EventTrackingService;
import com.zallero.requester.service.run.impl.RunRecordProcessingRetryService;
import com.dorsadex.service.analytics.IBotRecordExecutionAttemptService;
import com.dorsadex.service.exception.StatelessCompositeRuleProcessingException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BotRecordProcessingFailureHandler {
	private static final Logger logger = LoggerFactory.getLogger(BotRecordProcessingFailureHandler.class);

	@Autowired
	private BotRecordExecutionMonitor monitor;

	@Autowired
	private EventTrackingService eventService;

	@Autowired
	private RunRecordProcessingRetryService processingRetryService;

	@Autowired
	private IBotRecordExecutionAttemptService attemptRegistrationService;

	public void handleFailure(BotRecordExecutionContext context, Throwable e) {
		logger.error("Failed to process hit {}", context.getOriginalHitId(), e);

		// This return sits before the try block, so for ThreadDeath neither the tracking nor the
		// monitor removal in finally runs.
		if (e instanceof ThreadDeath) {
			logger.debug("ThreadDeath error handling is skipped for bot record {}", context.getOriginalHitId());
			return;
		}

		try {
			// A stopped record still reaches finally and is removed from the monitor.
			if (context.isStopped()) {
				logger.debug("Bot record {} failure tracking was cancelled because of {} status",
					context.getOriginalHitId(), BotRecordExecutionStatus.STOPPED);
				return;
			}

			RunDto runDto = context.getRunDto();
			handleHitError(runDto, context.getCurrentStepDto(), context.getOriginalHitDto(), e);
			// Runs after handleHitError, whose two steps swallow their own exceptions; if this
			// call throws, finally still removes the record.
			attemptRegistrationService.registerExecutionAttempt(context, true);
		} finally {
			monitor.removeRunningRecord(context);
		}
	}

	private void handleHitError(RunDto runDto, CampaignDto campaignDto,
								AwsHitDto hitDto, Throwable e) {

		logger.error("Error occur while executing hit with id '{}'", hitDto.getId(), e);
		String stackTrace = ExceptionUtils.getStackTrace(e);
		// getLocalizedMessage may be null, which formats as Reason: 'null'.
		String msg = String.format("Step name '%s' has failed. Reason: '%s'",
			campaignDto.getTitle(),
			e.getLocalizedMessage());
		registerErrorEvent(hitDto.getId(), msg, stackTrace);
		incrementExecutionAttempts(hitDto.getId(), e);
	}

	private void registerErrorEvent(Long hitId, String errorMessage, String fullTrace) {
		try {
			// Messages over 1000 characters are cut to 997 plus "...", so a 1500-character message
			// becomes exactly 1000, while the full stack trace is stored unshortened.
			String description = StringUtils.abbreviate(errorMessage, 1000);
			eventService.registerErrorEvent(hitId, description, fullTrace);
		} catch (Exception e) {
			logger.error("Error during registering error event for hit {}", hitId, e);
		}
	}

	private void incrementExecutionAttempts(Long hitId, Throwable e) {
		try {
			// This exception type goes to incrementAttemptToMax instead of the incrementAttempt
			// call used for every other throwable.
			if (e instanceof StatelessCompositeRuleProcessingException) {
				processingRetryService.incrementAttemptToMax(hitId);
			} else {
				processingRetryService.incrementAttempt(hitId);
			}
		} catch (Exception exc) {
			logger.error("Error during incrementing execution attempts count for HIT #{}", hitId, exc);
		}
	}
}
