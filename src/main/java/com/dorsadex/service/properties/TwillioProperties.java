/*
 * Holds the three Twilio credentials and reports whether all of them are set, which decides
 * whether the Twilio task rendering plugin counts as active.
 */
package com.dorsadex.service.properties;

import com.dorsadex.secretmanagement.integration.SecureProperty;
import com.dorsadex.utils.logger.ConfigLogger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class TwillioProperties {

    private static final Logger logger = ConfigLogger.logger;

    @SecureProperty("twilio.account.sid")
    private String twilioAccountSID;

    @SecureProperty("twilio.auth.token")
    private String twilioAuthToken;

    @SecureProperty("twilio.application.sid")
    private String twilioApplicationSID;

    public boolean isActive() {
        // isNoneEmpty is true only when all three are non-null and non-empty; whitespace-only
        // values still count as set. Each call logs at info level, so every check writes a line.
        boolean active = StringUtils.isNoneEmpty(twilioAccountSID, twilioAuthToken, twilioApplicationSID);
        if (active) {
            logger.info("Twilio task rendering plugin is active");
        } else {
            logger.info("Twilio task rendering plugin is disabled: twilio.account.sid or twilio.auth.token or twilio.application.sid are not defined");
        }
        return active;
    }

    public String getTwilioAccountSID() {
        return twilioAccountSID;
    }

    public String getTwilioAuthToken() {
        return twilioAuthToken;
    }

    public String getTwilioApplicationSID() {
        return twilioApplicationSID;
    }
}
