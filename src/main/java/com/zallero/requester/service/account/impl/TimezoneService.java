/*
 * Resolves time zones and clocks: the system zone comes from the account service's TIMEZONE
 * preference, with "GMT" when unset, and a user's zone comes from their USER_TIMEZONE preference,
 * falling back to the system zone. getClock returns the injected clock, or the same clock shifted
 * to the current user's zone.
 */
package com.zallero.requester.service.account.impl;

import com.zallero.account.model.Preference;
import com.zallero.account.model.User;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.requester.service.account.IAccountService;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.requester.service.account.ITimezoneService;
import com.dorsadex.service.security.SecurityUtils;

import java.time.Clock;
import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class TimezoneService
		implements
		ITimezoneService
{

	private static final String DEFAULT_TIMEZONE = "GMT";
	private IAccountService accountService;
	private IPreferenceService preferenceService;
	private Clock gmtClock;

	@Autowired
	public TimezoneService(
			IAccountService accountService,
			IPreferenceService preferenceService,
			Clock gmtClock )
	{
		this.accountService = accountService;
		this.preferenceService = preferenceService;
		this.gmtClock = gmtClock;
	}

	@Override
	@Transactional( readOnly = true )
	public TimeZone getSystemTimeZone()
	{
		return TimeZone.getTimeZone( getSystemTimeZoneString() );
	}

	@Override
	@Transactional( readOnly = true )
	public TimeZone getUserTimeZone(
			User user )
	{
		Preference userPreference = preferenceService
			.getUserPreference( user, PreferenceKeys.USER_TIMEZONE.name() );
		// no user time zone stored: fall back to the system time zone
		if ( userPreference == null ) {
			return getSystemTimeZone();
		}
		else {
			// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unreadable
			// stored value yields GMT rather than an error.
			return TimeZone.getTimeZone( userPreference.getStringValue() );
		}
	}

	@Override
	public Clock getClock(
			boolean inUserTimezone )
	{
		// withZone keeps the same instant and only changes the zone used for local dates and
		// times.
		return inUserTimezone ? gmtClock.withZone( getUserTimeZone(
				SecurityUtils.getCurrentUser() ).toZoneId() ) : gmtClock;
	}

	private String getSystemTimeZoneString()
	{
		Preference timeZonePreference = accountService
			.getPreference( PreferenceKeys.TIMEZONE );
		// Without a stored system preference the zone ID is "GMT".
		return timeZonePreference != null ? timeZonePreference.getStringValue()
			: DEFAULT_TIMEZONE;
	}
}
