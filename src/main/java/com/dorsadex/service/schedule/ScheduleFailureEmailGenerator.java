/*
 * Renders the subject and body of a schedule-failure notification email from two FreeMarker
 * templates. The templates are loaded once after the bean is built. Both are filled from one map
 * holding the host name, schedule name and link, stack trace, a timestamp in the recipient's time
 * zone and the file name. generateEmail relies on init having run first, which Spring does through
 * PostConstruct.
 */
package com.dorsadex.service.schedule;

import com.zallero.requester.model.ScheduledUploadRequirement;
import com.dorsadex.service.network.LocalHostInfoService;
import com.dorsadex.service.properties.ApplicationPropertiesBean;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.time.Clock;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.ui.freemarker.FreeMarkerTemplateUtils;

@Service
public class ScheduleFailureEmailGenerator {

    /**
     * The z pattern letter appends the zone name, so each recipient can see which zone the time is
     * in.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");

    @Autowired
    private ApplicationPropertiesBean applicationProperties;

    @Autowired
    private LocalHostInfoService hostInfoService;

    /**
     * The timestamp comes from this injected clock rather than directly from the system time.
     */
    @Autowired
    private Clock clock;

    private Template subjectTemplate;
    private Template bodyTemplate;

    /**
     * Templates are read from the classpath under /templates/email/; a missing or broken template
     * throws here and fails bean creation instead of failing on the first email.
     */
    @PostConstruct
    protected void init() throws Exception {
        Configuration configuration = new Configuration(Configuration.VERSION_2_3_23);
        configuration.setClassForTemplateLoading(getClass(), "/templates/email/");
        subjectTemplate = configuration.getTemplate("schedule-failure-notification-subject.ftl");
        bodyTemplate = configuration.getTemplate("schedule-failure-notification-body.ftl");
    }

    public ScheduleFailureEmail generateEmail(ScheduledUploadRequirement req, String fileName,
                                              TimeZone timeZone, Throwable e) throws Exception {
        // The full trace, including nested causes, becomes one string for the body.
        String stackTrace = ExceptionUtils.getStackTrace(e);
        Map<String, Object> replacements = createTemplateParameters(req, stackTrace, fileName, timeZone);
        // The same parameter map feeds both templates, so the subject may use any of the body's
        // variables.
        String subject = FreeMarkerTemplateUtils.processTemplateIntoString(subjectTemplate, replacements);
        String body = FreeMarkerTemplateUtils.processTemplateIntoString(bodyTemplate, replacements);
        return new ScheduleFailureEmail(subject, body);
    }

    private Map<String, Object> createTemplateParameters(ScheduledUploadRequirement req, String stackTrace,
                                                         String fileName, TimeZone timeZone) {
        String instanceName = hostInfoService.getLocalHostName();
        // The link is the configured application URL plus "/secure/schedule/" and the requirement
        // id; for example, base "X" and id 42 give "X/secure/schedule/42".
        String linkToSchedule = applicationProperties.getApplicationUrl() + "/secure/schedule/" + req.getId();
        Instant instant = clock.instant();
        // The same instant is shown in the recipient's zone, so two recipients can see different
        // wall-clock times for one failure.
        ZonedDateTime instantAtZone = instant.atZone(timeZone.toZoneId());
        String timestamp = FORMATTER.format(instantAtZone);

        // Keys must match the variable names used in the templates; fileName may be null when a
        // handler overload passes none.
        Map<String, Object> res = new LinkedHashMap<>();

        res.put("instanceName", instanceName);
        res.put("scheduleName", req.getName());
        res.put("linkToFailedSchedule", linkToSchedule);
        res.put("stackTrace", stackTrace);
        res.put("timeStamp", timestamp);
        res.put("fileName", fileName);

        return res;
    }
}
