/*
 * Resolves the time zone used to display dates by checking a session attribute first, then the
 * signed-in user's preference, then the account preference, and finally falling back to GMT. The
 * resolved value is written back to the HTTP session when one exists, so later calls in that
 * session skip the preference lookups until resetTimeZone removes the attribute. getLocalTime
 * formats the current instant in the resolved zone, while getServerTimeZone reports the JVM
 * default zone and ignores all preferences.
 */
package com.zallero.crowdcontrol.mturk.beans;

import com.zallero.account.model.Preference;
import com.zallero.account.model.User;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.crowdcontrol.util.SpringUtils;
import com.zallero.requester.service.account.IAccountService;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.requester.service.account.IUserService;
import com.dorsadex.service.security.SecurityUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Resolves the display time zone from session, user or account preferences.
 */
@Component("preferences")
public class PreferenceHolder implements IPreferenceHolder {
    private static final Logger logger = LoggerFactory.getLogger(PreferenceHolder.class);

    /**
     * Session attribute used to store timezone
     */
    private static final String SESSION_TIMEZONE_KEY = "TIMEZONE";
    /**
     * Last fallback in getTimeZone, used when neither the session nor the user or account
     * preferences give a value.
     */
    public static final String DEFAULT_TIMEZONE = "GMT";

    /**
     * Date-time pattern used for local time
     */
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss z";

    private IAccountService accountService;
    private IUserService userService;
    private IPreferenceService preferenceService;


    @Autowired
    public PreferenceHolder(IAccountService accountService,
                            IUserService userService,
                            IPreferenceService preferenceService) {

        this.accountService = accountService;
        this.userService = userService;
        this.preferenceService = preferenceService;
    }

    @Override
    public String getTimeZone() {
        String timeZone = null;
        HttpSession session = null;
        // With no request bound to the thread there is no session, so the lookup goes straight to
        // preferences and nothing is cached; getSession(false) also avoids creating a session just
        // to read from it.
        if (RequestContextHolder.getRequestAttributes() != null) {
            session = SpringUtils.getCurrentRequest().getSession(false);
        }
        if (session != null) {
            timeZone = (String) session.getAttribute(SESSION_TIMEZONE_KEY);
            logger.trace("Retrieved time zone from session : {}", timeZone);
        }
        // The preference lookups run only on a session miss, and a resolved value is never null
        // because of the GMT fallback below.
        if (timeZone == null) {
            // getting timezone from current user
            timeZone = getTimeZoneFromUserPreferences();
            if (timeZone == null) {
                // getting timezone from account if it is defined
                timeZone = getTimeZoneFromAccountPreferences();
            }
            if (timeZone == null) {
                // getting default timezone
                timeZone = DEFAULT_TIMEZONE;
                logger.trace("Used default time zone : {}", timeZone);
            }
            // cache the resolved timezone in the session when there is one
            if (session != null) {
                session.setAttribute(SESSION_TIMEZONE_KEY, timeZone);
            }
        }
        return timeZone;
    }

    /**
     * Returns null when there is no authenticated user or the user has no USER_TIMEZONE
     * preference; the user is found by the username from the security context.
     */
    private String getTimeZoneFromUserPreferences() {
        String timeZone = null;
        UserDetails userDetails = SecurityUtils.getCurrentUserDetails();
        if (userDetails != null) {
            User user = userService.getByUsername(userDetails.getUsername());
            Preference preference = preferenceService.getUserPreference(user, PreferenceKeys.USER_TIMEZONE.name());
            if (preference != null) {
                timeZone = preference.getStringValue();
                logger.trace("Retrieved time zone from user preferences : {}", timeZone);
            }
        }
        return timeZone;
    }

    /**
     * Returns null when the account has no TIMEZONE preference, which lets getTimeZone fall
     * through to the default.
     */
    private String getTimeZoneFromAccountPreferences() {
        String timeZone = null;
        Preference timeZonePreference = accountService.getPreference(PreferenceKeys.TIMEZONE);
        if (timeZonePreference != null) {
            timeZone = timeZonePreference.getStringValue();
            logger.trace("Retrieved time zone from account preferences : {}", timeZone);
        }
        return timeZone;
    }

    @Override
    public void resetTimeZone() {
        // Only the cached attribute is removed, so the next getTimeZone call repeats the user,
        // account and default lookups; unlike getTimeZone, getSession() here creates a session if
        // none exists.
        SpringUtils.getCurrentRequest().getSession().removeAttribute(SESSION_TIMEZONE_KEY);
    }

    @Override
    public String getLocalTime() {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe and
        // this bean is shared.
        SimpleDateFormat formatter;
        formatter = new SimpleDateFormat(DATE_TIME_PATTERN);
        String timeZone = getTimeZone();
		// TimeZone.getTimeZone returns GMT for an unrecognised ID, so a malformed stored
		// preference still formats, just in GMT.
		formatter.setTimeZone(TimeZone.getTimeZone(timeZone));
        return formatter.format(new Date());
    }

    @Override
    public String getServerTimeZone() {
        return TimeZone.getDefault().getID();
    }
}
