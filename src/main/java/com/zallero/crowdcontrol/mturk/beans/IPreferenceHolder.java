package com.zallero.crowdcontrol.mturk.beans;

import java.io.Serializable;

/**
 * Provides the time zone settings used when displaying dates.
 */
public interface IPreferenceHolder extends Serializable {

    /**
     * Returns timezone which should be used when displaying dates.
     *
     * @return the display timezone
     */
    String getTimeZone();

    /**
     * Reset display timezone stored in the session. After method call
     * {@link #getTimeZone()} will resolve the timezone again from preferences.
     */
    void resetTimeZone();

    /**
     * @return formatted current time in time zone returned by
     * {@link #getTimeZone()} formatted with "yyyy-MM-dd HH:mm:ss z" pattern
     */
    String getLocalTime();

    /**
     * Returns server-side timezone or server's OS default timezone to be
     * precise.
     *
     * @return server timezone identifier
     */
    String getServerTimeZone();
}
