/*
 * Supplies health-check settings: startup switches for all, critical, other and crowd-license
 * checks, a connect timeout, and the commands and words used to check Ghostscript and ImageMagick
 * versions. The command arrays are chosen by host OS each time a getter is called, and an
 * unrecognised OS throws IllegalStateException. Every list getter returns a fixed-size view backed
 * by a static array.
 */
package com.dorsadex.service.properties;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class HealthCheckProperties {

    /**
     * Each command array has three parts: the shell, its flag for running one command string, and
     * that command string.
     */
    private static final String[] GHOST_ON_WIN = {"cmd.exe", "/C", "gswin64c.exe -version"};
    private static final String[] GHOST_ON_LINUX = {"sh", "-c", "gs -version"};
    private static final String[] GHOST_ON_MAC = {"sh", "-c", "gsos2 -version"};
    private static final String[] IMAGE_MAGICK_ON_WIN = {"cmd.exe", "/C", "magick -version"};
    private static final String[] IMAGE_MAGICK_ON_LINUX = {"sh", "-c", "convert -version"};
    private static final String[] IMAGE_MAGICK_ON_MAC = {"sh", "-c", "convert -version"};

    /**
     * Returned as lists by the two version-word getters; the Ghostscript words are the same except
     * for the product name.
     */
    private static final String[] IMAGE_MAGICK_CHECK_WORDS = {"ImageMagick", "Copyright"};
    private static final String[] GHOST_CHECK_WORDS = {"Ghostscript", "Copyright"};


    @Value("${health.check.startup.enabled:true}")
    private boolean enabledDuringStartup;

    @Value("${health.check.startup.critical.enabled:true}")
    private boolean enabledCriticalDuringStartup;

    @Value("${health.check.startup.other.enabled:true}")
    private boolean enabledOtherDuringStartup;

    @Value("${health.check.crowd.license.startup.enabled:false}")
    private boolean enabledCrowdLicenseDuringStartup;

    /**
     * Defaults to 10000 when the property is absent.
     */
    @Value("${health.check.connect.timeout:10000}")
    private int connectTimeout;

    public boolean isEnabledDuringStartup() {
        return enabledDuringStartup;
    }

    public boolean isEnabledCriticalDuringStartup() {
        return enabledCriticalDuringStartup;
    }

    public boolean isEnabledOtherDuringStartup() {
        return enabledOtherDuringStartup;
    }

    public boolean isEnabledCrowdLicenseDuringStartup() {
        return enabledCrowdLicenseDuringStartup;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public List<String> getGhostscriptVersionCommands() {
        return getCommandsListForDifferentOs(GHOST_ON_LINUX, GHOST_ON_WIN, GHOST_ON_MAC);
    }

    public List<String> getImagemagickVersionCommands() {
        return getCommandsListForDifferentOs(IMAGE_MAGICK_ON_LINUX, IMAGE_MAGICK_ON_WIN, IMAGE_MAGICK_ON_MAC);
    }

    public List<String> getGhostscriptVersionWords(){
        return Arrays.asList(GHOST_CHECK_WORDS);
    }

    /**
     * Returns both ImageMagick words despite the singular method name.
     */
    public List<String> getImagemagickVersionWord() {
        return Arrays.asList(IMAGE_MAGICK_CHECK_WORDS);
    }

    /**
     * Checks Linux first, then Windows, then Mac, so exactly one array is returned; for example,
     * on Windows the win array comes back. Any other OS, such as FreeBSD, throws with the OS name
     * in the message.
     */
    private List<String> getCommandsListForDifferentOs(String[] linuxCommands, String[] winCommands, String[] macCommands) {
        if (SystemUtils.IS_OS_LINUX) {
            return Arrays.asList(linuxCommands);
        } else if (SystemUtils.IS_OS_WINDOWS) {
            return Arrays.asList(winCommands);
        } else if (SystemUtils.IS_OS_MAC) {
            return Arrays.asList(macCommands);
        }

        throw new IllegalStateException(SystemUtils.OS_NAME + " currently not supported.");
    }
}
