/*
 * Contract for the system time zone, a user's time zone, and a Clock chosen by a flag.
 */
package com.zallero.requester.service.account;

import com.zallero.account.model.User;

import java.time.Clock;
import java.util.TimeZone;

public interface ITimezoneService {

    TimeZone getSystemTimeZone();

    TimeZone getUserTimeZone(User user);

    /**
     * The flag selects whether the clock uses the system time zone.
     */
    Clock getClock(boolean useSystemTimezone);

}
