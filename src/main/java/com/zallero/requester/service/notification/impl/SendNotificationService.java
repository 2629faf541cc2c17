/*
 * Implements two delivery paths. For a task notification, the schedule decides whether to
 * dispatch. If it does, qualified workers for the notification's license are collected, those
 * already recorded as notified are dropped, and the message goes out through the HIT application
 * service. The notification is then marked sent and a run event is recorded; otherwise the
 * dispatch is marked skipped. For reports, the user's daily and monthly preferences give the
 * recipient lists, each unreported campaign statistic is rendered to PDF, all PDFs are mailed to
 * each address, and reports are flagged sent after a successful send.
 */
package com.zallero.requester.service.notification.impl;

import com.zallero.account.model.License;
import com.zallero.account.model.Preference;
import com.zallero.account.model.User;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.objective.IHitApplicationService;
import com.zallero.requester.export.pdf.exporter.CampaignProfileExporter;
import com.zallero.requester.model.CampaignStatisticsReport;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.SentTaskNotification;
import com.zallero.requester.model.TaskNotification;
import com.zallero.requester.model.enums.CampaignStatisticsReportType;
import com.zallero.requester.model.enums.TaskNotificationSchedule;
import com.zallero.requester.service.account.ILicenseService;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.event.IEventTrackingService;
import com.zallero.requester.service.notification.ISendNotificationService;
import com.zallero.requester.service.notification.ITaskNotificationService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.worker.IWorkerService;
import com.zallero.requester.util.MailSender;
import com.zallero.worker.model.Worker;
import com.zallero.worker.model.enums.MessageTypeEnum;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataSource;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Class SendNotificationService.
 * 
 */
@Service
public class SendNotificationService implements ISendNotificationService {
	
	/** The Constant logger. */
	private static final Logger logger = LoggerFactory.getLogger(SendNotificationService.class);
	
	/**
	 * Subjects and templates come in daily and monthly pairs. sendDailyReports and
	 * sendMonthlyReports each pass one pair to sendReportNotifications, which hands the template
	 * name to MailSender.sendMessage with an empty model map.
	 */
	private static final String DAILY_SUBJECT = "Campaigns Statistics Daily Reports";
	
	private static final String MONTHLY_SUBJECT = "Campaigns Statistics Monthly Reports";
	
	private static final String DAILY_TEMPLATE = "DailyReportsNotification.txt";
	
	private static final String MONTHLY_TEMPLATE = "MonthlyReportsNotification.txt";
	
	/** The license service. */
	@Autowired
	private ILicenseService licenseService;
	
	/** The worker service. */
	@Autowired
	private IWorkerService workerService;
	
	/** The hit application service. */
	@Autowired
	private IHitApplicationService hitApplicationService;
	
	/** The task notification service. */
	@Autowired
	private ITaskNotificationService taskNotificationService;
	
	/** The campaign service. */
	@Autowired
	private ICampaignService campaignService;
	
	/** The run service. */
	@Autowired
	private IRunService runService;
	
	/** The pdf exporter. */
	@Autowired
	private CampaignProfileExporter pdfExporter;
	
	/** The mail sender. */
	@Autowired
	@Qualifier("mailSenderService")
	private MailSender mailSender;
	
	/** The preference service. */
	@Autowired
	private IPreferenceService preferenceService;
	
	/** The event tracking service. */
	@Autowired
	private IEventTrackingService eventTrackingService;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public void sendReports(User user) {
		// Returning early also keeps the catch block below, which reads user.getUsername(), from
		// being reached with a null user.
		if (user == null) {
			return;
		}
		
		try {
			// The flag preference must exist and be true before the address list is read. A
			// missing address preference skips daily reports without any log entry.
			Preference pref = preferenceService.getUserPreference(user, PreferenceKeys.IS_SEND_DAILY_REPORTS_KEY.name());
			if (pref != null && pref.getBooleanValue()) {
				pref = preferenceService.getUserPreference(user, PreferenceKeys.DAILY_REPORTS_EMAILS_KEY.toString());
				if (pref != null) {
					sendDailyReports(pref.getStringValue());
				}
			}
			// The monthly check does not depend on the daily one, so one call can send both.
			// Because both share one try, an exception on the daily path skips the monthly
			// reports.
			pref = preferenceService.getUserPreference(user, PreferenceKeys.IS_SEND_MONTHLY_REPORTS_KEY.toString());
			if (pref != null && pref.getBooleanValue()) {
				pref = preferenceService.getUserPreference(user,
						PreferenceKeys.MONTHLY_REPORTS_EMAILS_KEY.toString());
				if (pref != null) {
					sendMonthlyReports(pref.getStringValue());
				}
			}
		} catch (Exception e) {
			// The exception is logged and swallowed, so callers such as SendNotificationJob keep
			// going with the next user.
			logger.error("Sending reports failed for user: " + user.getUsername() + ", reason: " + e, e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public void sendTaskNotification(Long taskNotificationId) {
		// The id must refer to a stored notification, since its fields are read without a null
		// check.
		TaskNotification taskNotification = taskNotificationService.getById(taskNotificationId);
		String runUuid = taskNotification.getRunUUID();
		
		if (isNeedToSendTaskNotification(taskNotification)) {
			logger.debug("JOB:SendSubmissionNotifications [ID={}, RUN={}]", taskNotification.getId(),
					runUuid);
			String licenseUuid = taskNotification.getLicenseUUID();
			// Workers are selected by the notification's qualification requirements, its license
			// and its sandbox flag.
			List<Worker> workers = workerService.getAllQualifiedWorkersForNotification(
					taskNotification.getQualificationRequirements(), licenseUuid, taskNotification.isSandboxInd());
			
			// Removing workers listed in the notification's sent records keeps a worker from being
			// messaged twice for the same notification on later passes.
			List<String> workerIds = filterNotifiedWorkers(taskNotification, workers);
			
			// If the license is missing, no message is sent, but execution still falls through to
			// markRunNotificationAsSent below.
			License license = licenseService.getByUUID(licenseUuid);
			if (license != null) {
				List<String> errors = hitApplicationService.sendMessageForNotification(taskNotification,
						MessageTypeEnum.NEW_TASKS_FOR_WORKER, workerIds, license, null);
				logResults(taskNotification, errors);
			} else {
				logger.error("Skipped sending notification {} because license '{}' was not found", taskNotification,
						licenseUuid);
			}
			// This runs in both license branches, and its returned count becomes the event text.
			// For example, 3 gives "3 workers from license 'L' were notified about new HITs in run
			// 'R'".
			int sentNotificationTotal = taskNotificationService.markRunNotificationAsSent(taskNotificationId);
			String msg = String.format("%s workers from license '%s' were notified about new HITs in run '%s'",
					sentNotificationTotal, taskNotification.getLicenseUUID(), runUuid);
			eventTrackingService.registerRunInfoEvent("Worker Notification", msg, runUuid);
			logger.info(msg);
		} else {
			logger.debug("Dispatch of {} was skipped", taskNotification);
			// When the schedule rules out a dispatch, the notification is marked skipped rather
			// than sent, and no workers are queried.
			taskNotificationService.skipNotificationDispatch(taskNotificationId);
		}
	}
	
	/**
	 * Filter already notified workers
	 * 
	 * @param taskNotification
	 *            the task notification
	 * @param workers
	 *            the workers
	 * @return the list of workers that were not notified before
	 */
	private List<String> filterNotifiedWorkers(TaskNotification taskNotification, List<Worker> workers) {
		// The notified native ids go into a hash set sized to the sent records, so each worker
		// check is a constant-time lookup.
		Set<SentTaskNotification> sentNotifications = taskNotification.getSentNotifications();
		Set<String> notifiedWorkerIds = Sets.newHashSetWithExpectedSize(sentNotifications.size());
		for (SentTaskNotification sentNotification : sentNotifications) {
			notifiedWorkerIds.add(sentNotification.getWorkerNativeId());
		}
		// Input order is kept and duplicates are not removed. With sent ids {w1} and workers [w1,
		// w2, w2], the result is [w2, w2].
		List<String> res = new ArrayList<>(workers.size());
		for (Worker worker : workers) {
			if (!notifiedWorkerIds.contains(worker.getNativeWorkerId())) {
				res.add(worker.getNativeWorkerId());
			}
		}
		return res;
	}
	
	/**
	 * Send reports notifications.
	 * 
	 * @param template
	 *            the template
	 * @param emails
	 *            the emails
	 * @param subject
	 *            the subject
	 * @param reports
	 *            the reports
	 */
	private void sendReportNotifications(String template, String emails, String subject,
			List<CampaignStatisticsReport> reports) {
		// A blank address string or an empty report list means nothing is rendered or sent.
		if (StringUtils.isBlank(emails) || reports.isEmpty()) {
			return;
		}
		
		// All three collections are filled together, and all maps are keyed by campaign id. Two
		// reports with the same campaign id leave only the later PDF attached, yet both appear in
		// attachedReports.
		Map<Long, DataSource> attachments = new HashMap<Long, DataSource>();
		Map<Long, String> attachNames = new HashMap<Long, String>();
		List<CampaignStatisticsReport> attachedReports = new ArrayList<>();
		for (CampaignStatisticsReport report : reports) {
			// Each report is rendered in memory. If rendering throws, that report is left out of
			// every collection, so it is neither attached nor flagged sent.
			OutputStream out = new ByteArrayOutputStream();
			try {
				pdfExporter.transform(report, out);
				InputStream in = new ByteArrayInputStream(((ByteArrayOutputStream) out).toByteArray());
				// ByteArrayDataSource reads the whole stream into its own buffer, so closing both
				// streams afterwards does not affect the attachment.
				DataSource source = new ByteArrayDataSource(in, "application/pdf");
				attachments.put(report.getCampaignId(), source);
				attachNames.put(report.getCampaignId(), report.getCampaignName());
				attachedReports.add(report);
				in.close();
				out.close();
			} catch (Exception e) {
				logger.error("Error generating campaign report in PDF", e);
			}
		}
		
		// If every PDF failed, messages still go out with no attachments, but attachedReports is
		// empty and no report is flagged.
		JavaMailSender sender = mailSender.getMailSender();
		// Tokens are trimmed and empty ones dropped, so "first, ,second " yields ["first",
		// "second"].
		String[] toEmails = org.springframework.util.StringUtils.tokenizeToStringArray(emails, ",", true, true);
		for (String email : toEmails) {
			// Every address gets its own message carrying all attachments, and all messages use
			// the same JavaMailSender.
			boolean isSent = mailSender.sendMessage(template, subject,
					email, new HashMap<>(), attachments, attachNames, sender);
			if (isSent) {
				// The reports are read in the caller's transaction, so the flag is set only once a
				// message with their PDF is actually sent.
				attachedReports.forEach(report -> report.setReportSent(true));
				// The full reports list, including any that failed to render, is saved once per
				// successfully sent address. With two successful addresses, the save happens
				// twice.
				campaignService.saveOrUpdate(reports);
			}
		}
	}
	
	/**
	 * Send daily reports.
	 * 
	 * @param emails
	 *            the emails
	 */
	private void sendDailyReports(String emails) {
		// The query receives only the report type and no user, so the set of reports depends only
		// on that type until the reports are flagged sent.
		List<CampaignStatisticsReport> reports = campaignService.findAllNonReportedStats(CampaignStatisticsReportType.DAILY);
		sendReportNotifications(DAILY_TEMPLATE, emails, DAILY_SUBJECT, reports);
	}
	
	/**
	 * Send monthly reports.
	 * 
	 * @param emails
	 *            the emails
	 */
	private void sendMonthlyReports(String emails) {
		List<CampaignStatisticsReport> reports = campaignService.findAllNonReportedStats(CampaignStatisticsReportType.MONTHLY);
		sendReportNotifications(MONTHLY_TEMPLATE, emails, MONTHLY_SUBJECT, reports);
	}
	
	/**
	 * Logs the results of sending a notification.
	 * 
	 * @param taskNotification
	 *            the task notification
	 * @param errors
	 *            the errors
	 */
	private void logResults(TaskNotification taskNotification, List<String> errors) {
		// errors must not be null. All errors are logged together as one error line.
		if (!errors.isEmpty()) {
			logger.error(errors.toString());
		} else {
			logger.debug("JOB:SendSubmissionNotifications [ID={}, RUN={}] finished successfully",
					taskNotification.getId(), taskNotification.getRunUUID());
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isNeedToSendTaskNotification(TaskNotification taskNotification) {
		boolean res;
		// Only ONCE_PER_DAY and IMMEDIATE are handled. Any other value, including null, throws,
		// and in sendTaskNotification this happens before anything is marked sent or skipped.
		if (taskNotification.getSchedule() == TaskNotificationSchedule.ONCE_PER_DAY) {
			res = isNeededToDispatchInOncePerDayMode(taskNotification);
		} else if (taskNotification.getSchedule() == TaskNotificationSchedule.IMMEDIATE) {
			logger.debug("Notification {} will be sent because of IMMEDIATE type", taskNotification);
			res = true;
		} else {
			throw new IllegalArgumentException("Not implemented for notification type " + taskNotification.getSchedule());
		}
		return res;
	}
	
	/**
	 * Determine is need to send depending on ONCE_PER_DAY scheduled mode.
	 * 
	 * @param taskNotification
	 *            the task notification
	 * @return true, if is need to send notification in ONCE_PER_DAY scheduled
	 *         mode
	 */
	private boolean isNeededToDispatchInOncePerDayMode(TaskNotification taskNotification) {
		// The run must exist and have a question. The latest dispatch date is looked up by
		// question, so all notifications for one question share the once-per-day limit.
		Run run = runService.getByUUID(taskNotification.getRunUUID());
		Question question = run.getQuestion();
		Date dispatchDate = taskNotificationService.getLatestNotificationDispatchDateByQuestion(question.getId());
		boolean res;
		if (dispatchDate == null) {
			logger.debug("Notification {} will be sent because it is the first for quesiton {}", taskNotification,
					question.getId());
			res = true;
		} else if (question.getVersion().getLastModified().after(dispatchDate)) {
			Object[] logParams = { taskNotification, question.getId(), dispatchDate };
			logger.debug("Notification {} will be sent because question {} was changed after latest dispatch date {}",
					logParams);
			res = true;
		} else if (DateUtils.isSameDay(dispatchDate, new DateTime().toDate())) {
			logger.debug("{} dispatch is cancelled because there was dispatch today on {}", taskNotification,
					dispatchDate);
			res = false;
		} else {
			logger.debug("{} will be dispatched. Latest notification dispatch date {}", taskNotification, dispatchDate);
			res = true;
		}
		return res;
	}
}
