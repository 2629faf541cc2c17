/*
 * Renders a campaign's step settings as text with FreeMarker and pairs two such renderings into a
 * DiffInfo. A human campaign's question JSON or a machine campaign's config JSON is parsed with
 * Gson into the type held by the matching audit type. The parsed object is then rendered through
 * that type's template. The template's model is one shared map of English message strings, the
 * parsed object and converted durations. init must run before any render, because it builds both
 * the FreeMarker configuration and that map.
 */
package com.zallero.requester.service.difference.impl;

import com.zallero.audit.custom.AuditTypeEnum;
import com.zallero.campaign.diff.DiffInfo;
import com.zallero.mturk.date.DateTimeUtils;
import com.zallero.mturk.date.TimeMeasureEnum;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.enums.TemplateTypeEnum;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.difference.ICampaignStepDiffProvider;
import com.zallero.requester.service.template.ITemplateService;
import com.zallero.dorsadex.utils.gson.GsonUtils;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CampaignStepDiffProvider implements ICampaignStepDiffProvider {

	private static final Logger logger = LoggerFactory.getLogger(CampaignStepDiffProvider.class);

	/**
	 * These are model keys. Each time key also gets a sibling key with the Measure suffix, for
	 * example "expiredTime" and "expiredTimeMeasure".
	 */
	private static final String AUTO_APPROVAL_DELAY = "autoApprovalDelay";
	private static final String AUTOMATICALLY_PROCESSED = "automaticallyProcessed";
	private static final String EXPIRED_TIME = "expiredTime";
	private static final String ASSIGNMENT_DURATION = "assignmentDuration";
	private static final String MEASURE = "Measure";
	private static final String JSON = "json";

	/**
	 * The template path is prefix plus the lowercased audit type name plus postfix, so QUESTION
	 * gives "ftl/audit/question.ftl".
	 */
	private static final String FTL_AUDIT_PREFIX = "ftl/audit/";
	private static final String FTL_AUDIT_POSTFIX = ".ftl";
	private static final String MESSAGES_BUNDLE = "messages";

	@Autowired
	private ICampaignService campaignService;
	@Autowired
	private ITemplateService templateService;

	/**
	 * Built once in init and reused for every template lookup.
	 */
	private Configuration configuration;
	/**
	 * Shared, mutable model for every render: localized messages plus the per-call json and time
	 * values. Renders are serialized, and time values a question lacks are cleared.
	 */
	private Map<String, Object> messages;

	@PostConstruct
	public void init() {
		initConfiguration();
		initMessages();
	}

	@Override
	public DiffInfo getStepDifference(Campaign yoursCampaign, Campaign theirsCampaign) {
		// Each side is rendered on its own. A rendering failure therefore shows up as an error
		// string inside the DiffInfo instead of being thrown.
		if (yoursCampaign == null || theirsCampaign == null) {
			throw new IllegalStateException("Campaign for comparison is null");
		}
		return new DiffInfo(convertContent(yoursCampaign), convertContent(theirsCampaign));
	}

	@Override
	public DiffInfo getStepDifference(Campaign yoursCampaign) {
		if (yoursCampaign == null) {
			throw new IllegalStateException("Campaign for comparison is null");
		}
		// The stored copy, loaded by UUID with its dependencies, is the theirs side. If the lookup
		// yields null, convertContent catches the resulting exception, and that side becomes the
		// unexpected-exception message.
		Campaign campaignInDb = campaignService.getByUUIDWithDependencies(yoursCampaign.getUuid());
		return new DiffInfo(convertContent(yoursCampaign), convertContent(campaignInDb));
	}

	@Override
	public String getContent(Campaign campaign) {
		// Renders one campaign with no comparison. It returns the same fixed error strings that a
		// diff would contain.
		return convertContent(campaign);
	}

	/**
	 * Picks the JSON source by execution type. A human campaign with a null question falls through
	 * to the warning branch and yields an empty string, which convertContent still parses and
	 * renders.
	 */
	private String getRequiredEntityJsonContent(Campaign campaign) {
		if (campaign.isHuman() && campaign.getQuestion() != null) {
			Question question = campaign.getQuestion();
			Template templateModel = question.getTemplateByType(TemplateTypeEnum.TASK);
			// This copies the TASK template's content only when the question has none of its own.
			// The question object is modified in place before getJsonContent is read.
			if (question.getTemplateContent() == null && templateModel != null) {
				question.setTemplateContent(templateModel.getContent());
			}

			// Each non-null duration goes into the shared model as a value and a unit; null
			// durations clear any earlier value.
			convertTime(ASSIGNMENT_DURATION, question.getAssignmentDuration());
			convertTime(AUTO_APPROVAL_DELAY, question.getAutoApprovalDelay());
			convertTime(AUTOMATICALLY_PROCESSED, question.getAutomaticallyProcessed());
			convertTime(EXPIRED_TIME, question.getExpiredTime());

			return question.getJsonContent();
		} else if (campaign.isMachine() && campaign.getMachineConfig() != null) {

			return campaign.getMachineConfig().getJsonContent();

		} else {
			logger.warn("Campaign execution type neither HUMAN nor MACHINE.");
			return "";
		}

	}

	/**
	 * Any campaign that is not human is treated as MACHINE_CONFIG, for both the parse type and the
	 * template choice. That includes a campaign that is neither type.
	 */
	private AuditTypeEnum defineAuditEntityType(Campaign campaign) {
		return campaign.isHuman() ? AuditTypeEnum.QUESTION : AuditTypeEnum.MACHINE_CONFIG;
	}

	/**
	 * Every render writes into the shared messages map, so calls are serialized to keep one
	 * campaign's json and time values out of another's render. getRequiredEntityJsonContent runs
	 * first because it also writes the time keys before the template is processed.
	 */
	private synchronized String convertContent(Campaign campaign) {
		try {
			String jsonString = getRequiredEntityJsonContent(campaign);
			AuditTypeEnum auditEntityType = defineAuditEntityType(campaign);

			// Parsing into the audit type's own Java type gives the template typed fields instead
			// of a raw string.
			Object jsonObj = GsonUtils.GSON.fromJson(jsonString, auditEntityType.getJsonType());

			String templateName = auditEntityType.name().toLowerCase();
			freemarker.template.Template template = configuration.getTemplate(FTL_AUDIT_PREFIX + templateName + FTL_AUDIT_POSTFIX);

			// render template
			messages.put(JSON, jsonObj);

			// The whole shared map is the data model, so message keys, the json entry and the time
			// keys are all visible to the template.
			return templateService.processTemplateIntoString(template, messages);

		} catch (IOException e) {
			// No failure is rethrown. Each catch logs and returns a fixed message, which becomes
			// that side's content in the diff.
			logger.error("Template processing error. ", e);
			return "Template processing error";
		} catch (TemplateException e) {
			logger.error("Template error. ", e);
			return "Template error";
		} catch (Exception e) {
			logger.error("Unexpected exception. ", e);
			return "Unexpected exception while processing content. ";
		}
	}

	private void initConfiguration() {
		configuration = new Configuration();
		configuration.setObjectWrapper(new DefaultObjectWrapper());
		// Templates are resolved as classpath resources from the root, so the "ftl/audit/" path is
		// looked up there.
		configuration.setClassForTemplateLoading(this.getClass(), "/");
	}

	private void initMessages() {
		// Built only once. Dots in bundle keys become underscores so each key works as a plain
		// FreeMarker variable name, for example "a.b" becomes "a_b".
		if (messages == null) {
			messages = new HashMap<String, Object>();
			ResourceBundle bundle = ResourceBundle.getBundle(MESSAGES_BUNDLE, Locale.ENGLISH);
			for (String key : bundle.keySet()) {
				String newKey = key.replace('.', '_');
				messages.put(newKey, bundle.getString(key));
			}
		}
	}

	/**
	 * DateTimeUtils picks a unit for the raw value and rescales the value into that unit. The
	 * scaled number goes under varName and the unit under varName plus Measure.
	 */
	private void convertTime(String varName, Long time) {
		if (time != null) {
			TimeMeasureEnum measure = DateTimeUtils.figureOutMeasure(time);
			Long autoApprovalDelay = DateTimeUtils.convertTimeToMeasuredTime(time, measure);
			messages.put(varName, autoApprovalDelay);
			messages.put(varName + MEASURE, measure);
		} else {
			messages.remove(varName);
			messages.remove(varName + MEASURE);
		}
	}
}
