/*
 * Reads and writes per-user mail notification preferences through IPreferenceService for two
 * features. Hit-return mails have three Long threshold levels and an on/off switch.
 * Assignment-return mails have an on/off flag and a Long threshold. Each level getter returns the
 * user's stored preference, or a MailProperties default when none is stored. Writes go either
 * through saveUserPreference with a Preference built by one of the private create methods, or
 * through saveUserPreferenceValue with a raw value. The hit-return switch is turned off by
 * removing its preference, not by storing false.
 */
package com.zallero.requester.service.event.impl;

import com.zallero.account.model.Preference;
import com.zallero.account.model.User;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.account.model.enums.PreferenceTypeEnum;
import com.zallero.requester.service.account.IPreferenceService;
import com.dorsadex.service.properties.MailProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MailNotificationUtils {

    private final IPreferenceService preferenceService;

    private final MailProperties mailProperties;

    @Autowired
    public MailNotificationUtils(IPreferenceService preferenceService,
            MailProperties mailProperties) {
        this.preferenceService = preferenceService;
        this.mailProperties = mailProperties;
    }

    /**
     * Returns the user's stored info level, or the MailProperties info percentage when the
     * preference is absent; the warning and critical getters below do the same lookup with their
     * own key and default.
     */
    public Long getInfoHitReturnLevel(User user) {
        Preference preference = preferenceService.getUserPreference(
                user,
                PreferenceKeys.MAIL_INFO_HIT_RETURN_LEVEL.name());
        if (preference != null) {
            return preference.getLongValue();
        }
        return mailProperties.getInfoHitReturnPercentage();
    }

    public Long getWarningHitReturnLevel(User user) {
        Preference preference = preferenceService.getUserPreference(
                user,
                PreferenceKeys.MAIL_WARNING_HIT_RETURN_LEVEL.name());
        if (preference != null) {
            return preference.getLongValue();
        }
        return mailProperties.getWarningHitReturnPercentage();
    }

    public Long getCriticalHitReturnLevel(User user) {
        Preference preference = preferenceService.getUserPreference(
                user,
                PreferenceKeys.MAIL_CRITICAL_HIT_RETURN_LEVEL.name());
        if (preference != null) {
            return preference.getLongValue();
        }
        return mailProperties.getCriticalHitReturnPercentage();
    }

    /**
     * Saves the three levels in a fixed order (info, warning, then critical), each as a LONG
     * preference under the key its getter reads. The values are passed on unchecked. These are
     * three separate calls, so if a later one throws, the earlier saves have already been made.
     */
    public void changeHitReturnNotificationLevel(
            User user, Long infoLevel, Long warningLevel, Long criticalLevel) {
        preferenceService.saveUserPreference(
                user,
                PreferenceKeys.MAIL_INFO_HIT_RETURN_LEVEL.toString(),
                createInfoPref(infoLevel));
        preferenceService.saveUserPreference(
                user,
                PreferenceKeys.MAIL_WARNING_HIT_RETURN_LEVEL.toString(),
                createWarningPref(warningLevel));
        preferenceService.saveUserPreference(
                user,
                PreferenceKeys.MAIL_CRITICAL_HIT_RETURN_LEVEL.toString(),
                createCriticalPref(criticalLevel));
    }

    /**
     * Builds the unsaved info-level preference; createWarningPref and createCriticalPref differ
     * only in the key they set.
     */
    private Preference createInfoPref(Long level) {
        Preference infoPref = new Preference();
        infoPref.setKey(PreferenceKeys.MAIL_INFO_HIT_RETURN_LEVEL.toString());
        infoPref.setType(PreferenceTypeEnum.LONG);
        infoPref.setValue(level);
        return infoPref;
    }

    private Preference createWarningPref(Long level) {
        Preference warningPref = new Preference();
        warningPref
                .setKey(PreferenceKeys.MAIL_WARNING_HIT_RETURN_LEVEL.toString());
        warningPref.setType(PreferenceTypeEnum.LONG);
        warningPref.setValue(level);
        return warningPref;
    }

    private Preference createCriticalPref(Long level) {
        Preference criticalPref = new Preference();
        criticalPref
                .setKey(PreferenceKeys.MAIL_CRITICAL_HIT_RETURN_LEVEL.toString());
        criticalPref.setType(PreferenceTypeEnum.LONG);
        criticalPref.setValue(level);
        return criticalPref;
    }

    /**
     * Builds a BOOLEAN preference holding TRUE under the hit-return switch key; only
     * enableHitReturnMailNotification uses it.
     */
    private Preference createEnableHitReturnPref() {
        Preference pref = new Preference();
        pref.setKey(PreferenceKeys.MAIL_HIT_RETURN_NOTIFICATION.toString());
        pref.setType(PreferenceTypeEnum.BOOLEAN);
        pref.setValue(Boolean.TRUE);
        return pref;
    }

    /**
     * Only the boolean value of the built preference reaches saveUserPreferenceValue; the key is
     * passed separately, and the built type is not passed at all.
     */
    public void enableHitReturnMailNotification(User user) {
        final Preference hitReturnPreference = createEnableHitReturnPref();
        preferenceService.saveUserPreferenceValue(
                user, PreferenceKeys.MAIL_HIT_RETURN_NOTIFICATION.name(),
                hitReturnPreference.getBooleanValue());
    }

    /**
     * Presence alone counts as enabled, because the stored boolean is never read. The switch stays
     * on until disableHitReturnMailNotification removes the preference.
     */
    public boolean isHitReturnNotificationEnabled(User user) {
        Preference preference = preferenceService.getUserPreference(
                user, PreferenceKeys.MAIL_HIT_RETURN_NOTIFICATION.name());
        return (preference != null);
    }

    /**
     * Removing the preference is what makes isHitReturnNotificationEnabled return false.
     */
    public void disableHitReturnMailNotification(User user) {
        preferenceService.removeUserPreferences(
                user, PreferenceKeys.MAIL_HIT_RETURN_NOTIFICATION.name(), true);
    }

    /**
     * Long.parseLong runs before the save, so a null, blank or non-numeric text such as "10%"
     * throws NumberFormatException and nothing is saved; "25" is stored as the Long 25.
     */
    public void changeAssignmentReturnNotificationThreshold(User user,
            String assignmentReturnThreshold) {
        preferenceService.saveUserPreferenceValue(user,
                PreferenceKeys.MAIL_ASSIGNMENT_RETURN_NOTIFICATION_THRESHOLD
                        .name(),
                Long.parseLong(assignmentReturnThreshold));
    }

    /**
     * Unlike the hit-return switch, this flag is stored as TRUE or FALSE and never removed; the
     * disable method below writes FALSE.
     */
    public void enableAssignmentReturnMailNotification(User user) {
        preferenceService.saveUserPreferenceValue(
                user,
                PreferenceKeys.MAIL_ASSIGNMENT_RETURN_NOTIFICATION.name(),
                Boolean.TRUE);
    }

    public void disableAssignmentReturnMailNotification(User user) {
        preferenceService.saveUserPreferenceValue(
                user,
                PreferenceKeys.MAIL_ASSIGNMENT_RETURN_NOTIFICATION.name(),
                Boolean.FALSE);
    }

    /**
     * Returns false both when no preference exists and when it holds FALSE.
     */
    public boolean isAssignmentReturnNotificationEnabled(User user) {
        Preference preference = preferenceService
                .getUserPreference(
                        user,
                        PreferenceKeys.MAIL_ASSIGNMENT_RETURN_NOTIFICATION
                                .name());
        if (preference == null) {
            return false;
        }
        return preference.getBooleanValue();
    }

    /**
     * Returns the stored Long as text, e.g. 25 becomes "25", or null when none is stored; unlike
     * the hit-return levels, there is no MailProperties default here.
     */
    public String getAssignmentReturnThreshold(User user) {
        Preference preference = preferenceService
                .getUserPreference(
                        user,
                        PreferenceKeys.MAIL_ASSIGNMENT_RETURN_NOTIFICATION_THRESHOLD
                                .name());
        if (preference != null) {
            return preference.getLongValue().toString();
        }
        return null;
    }

    public IPreferenceService getPreferenceService() {
        return preferenceService;
    }
}
