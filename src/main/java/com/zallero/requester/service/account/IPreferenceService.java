/*
 * Preference entity service covering three scopes: scheduled job settings keyed by job name,
 * per-user preferences, and global preferences. Named flags are read and saved through dedicated
 * methods, and typed getters read values by PreferenceKeys.
 */
package com.zallero.requester.service.account;

import com.zallero.account.model.Preference;
import com.zallero.account.model.User;
import com.zallero.account.model.enums.FilterTypeEnum;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.requester.service.IBaseService;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public interface IPreferenceService extends IBaseService<Preference, Long>, Serializable {

    /**
     * Cron expression and enabled status are stored per job name, and the matching getters read
     * them back.
     */
    public void saveCronExpression(String jobName, String cronExpression);

    public String getCronExpression(String jobName);

    public void saveJobStatus(String jobName, boolean jobStatus);

    public boolean isJobEnable(String jobName);

    public Preference getByProperty(String property);

    /**
     * User preferences are returned keyed by preference key.
     */
    Map<String, Preference> getAllUserPreferences(User user);

    Preference getUserPreference(User user, String key);

    /**
     * The second argument is a regular-expression prefix used to select the user's preferences by
     * key.
     */
    Collection<Preference> findUserPreferenceByTemplate(User user, String globalPreferencesGroupNameRegExPrefix);

    void saveUserPreference(User user, String key, Preference preferenceDto);

    public void saveUserPreferenceValue(User user, String key, Object value);

    /**
     * Removes preferences of the user tied to urlAttr, with graphMode as an extra selector.
     */
    void removeUserPreferences(User user, String urlAttr, boolean graphMode);

    void removeUserFilters(User authUser, FilterTypeEnum assignedFilterType);

    Map<String, Preference> getAllGlobalPreferences();

    Preference getGlobalPreference(String key);

    public void saveGlobalPreferenceValue(String key, Object value);

    boolean isEveryStepSnapshotGenerationEnabled();

    void saveEveryStepSnapshotGeneration(boolean everyStepSnapshotGenerationEnabled);

    boolean isFinalStepSnapshotGenerationEnabled();

    void saveFinalStepSnapshotGeneration(boolean finalStepSnapshotGenerationEnabled);

    boolean isSingleTaskSnapshotGenerationEnabled();

    void saveSingleTaskSnapshotGenerationEnabled(boolean singleTaskSnapshotGenerationEnabled);

    boolean isRememberUserEnabled();

    void saveRememberUserEnabled(boolean rememberUserEnabled);

    boolean isDynamicRenderingEnabled();

    boolean isConfidenceCalculationEnable();

    void saveConfidenceCalculation(boolean enabled);

    /**
     * The typed getters take a default value for the caller to fall back on when the preference
     * gives no value.
     */
    Long getLongTypePreference(PreferenceKeys preferenceKey,
                               Long defaultValue);

    Double getDoubleTypePreference(PreferenceKeys preferenceKey,
                                   Double defaultValue);

    boolean getBooleanTypePreference(PreferenceKeys preferenceKey,
                                     boolean defaultValue);

    /**
     * The purge getters are typed readers for purge settings, each taking a default.
     */
    Long getPurgeLifetime(Long defaultValue);

    Long getPurgeDuration(Long defaultValue);

    Long getPurgeBatchSize(Long defaultValue);

    Double getPurgeSleepPause(Double defaultValue);

    /**
     * Boolean preference for one user, with a default for when none is stored.
     */
    boolean getBooleanUserPreference (PreferenceKeys preferenceKey, User aUser, boolean defaultValue);
}
