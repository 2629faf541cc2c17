/*
 * Stores and reads key/value preference rows through the injected preference repository, either as
 * global rows with no user id or as rows owned by a user. Job settings are keyed by the job name
 * plus a fixed suffix, user settings by key plus user, and global settings reuse the user lookup
 * with a null user. The typed and flag getters fall back to a caller default or a fixed default
 * when no row exists. saveUserPreferenceValue is the central write path: a null value deletes, an
 * unchanged value skips the write, and otherwise the row is updated or created.
 */
package com.zallero.requester.service.account.impl;

import com.zallero.account.model.Preference;
import com.zallero.account.model.User;
import com.zallero.account.model.enums.FilterTypeEnum;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.dorsadex.repository.account.IPreferenceRepository;
import com.dorsadex.utils.logger.ConfigLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PreferenceService extends
		BaseService<Preference, Long> implements IPreferenceService
{

	private static final Logger logger = LoggerFactory.getLogger( PreferenceService.class );
	/**
	 * Appended to a job name to form its cron key, so job "purge" is stored under
	 * "purge_cronExpression"; saveCronExpression and getCronExpression must build the key the same
	 * way.
	 */
	private static final String CRON_EXPRESSION_SUFFIX = "_cronExpression";
	/**
	 * Appended to a job name to form its status key, so job "purge" is stored under
	 * "purge_enabled".
	 */
	private static final String JOB_STATUS_SUFFIX = "_enabled";

	@Autowired
	private IPreferenceRepository repository;

	@Override
	public void saveCronExpression( String jobName, String value )
	{
		String key = jobName + CRON_EXPRESSION_SUFFIX;
		// Reusing an existing row with the same key means a second save overwrites the stored
		// expression instead of adding another row.
		Preference preference = repository.getByProperty( "key", key );
		if ( preference == null ) {
			preference = new Preference();
			preference.setKey( key );
		}
		preference.setStringValue( value );
		// merge covers both cases: it writes the new row built above or updates the row that was
		// found.
		repository.merge( preference );
		ConfigLogger.logger.info( "Saved cron expression '{}' for job '{}'", value, jobName );
	}

	@Override
	public String getCronExpression( String jobName )
	{
		String key = jobName + CRON_EXPRESSION_SUFFIX;
		Preference preference = repository.getByProperty( "key", key );
		if ( preference != null ) {
			return preference.getStringValue();
		}

		// A job with no stored row has no cron expression, so callers receive null.
		return null;
	}

	@Override
	public void saveJobStatus( String jobName, boolean enabled )
	{
		String key = jobName + JOB_STATUS_SUFFIX;
		Preference preference = repository.getByProperty( "key", key );
		if ( preference == null ) {
			preference = new Preference();
			preference.setKey( key );
		}
		preference.setBooleanValue( enabled );
		repository.merge( preference );
		logger.info( "Update job {} status to enabled = {}", jobName, enabled );
	}

	@Override
	public boolean isJobEnable( String jobName )
	{
		String key = jobName + JOB_STATUS_SUFFIX;
		Preference preference = repository.getByProperty( "key", key );
		if ( preference != null ) {
			return preference.getBooleanValue();
		}

		// A job with no stored status row reads as disabled.
		return false;
	}

	@Override
	@Transactional( readOnly = true )
	public Preference getByProperty( String propName )
	{
		// The argument is matched against the key property as given, with no suffix added as in
		// the job methods.
		return repository.getByProperty( "key", propName );
	}

	@Override
	protected IGenericRepository<Preference, Long> getRepository()
	{
		// Hands BaseService the same repository that this class uses, so inherited generic
		// operations and the methods here work on the same rows.
		return repository;
	}

	@Override
	@Transactional( readOnly = true )
	public Preference getUserPreference( User user, String key )
	{
		// The repository takes the key first and the user second, the reverse of this method's
		// parameters.
		return repository.getUserPreference( key, user );
	}

	@Override
	public void saveUserPreference( User user, String key, Preference preference )
	{
		// Copies every value field and the type onto the stored row instead of saving the passed
		// object, so the stored row keeps its id, key and owner; when no row exists, a new row of
		// the user under the given key gets them.
		Preference dbPreference = repository.getUserPreference( key, user );
		if ( dbPreference == null ) {
			dbPreference = new Preference();
			// A null user leaves the user id null, which makes the new row a global preference.
			dbPreference.setUserId( user == null ? null : user.getId() );
			dbPreference.setKey( key );
		}
		dbPreference.setBooleanValue( preference.getBooleanValue() );
		dbPreference.setDateValue( preference.getDateValue() );
		dbPreference.setDoubleValue( preference.getDoubleValue() );
		dbPreference.setLongValue( preference.getLongValue() );
		dbPreference.setStringValue( preference.getStringValue() );
		dbPreference.setType( preference.getType() );
		repository.saveUserPreference( dbPreference );
	}

	@Override
	public Map<String, Preference> getAllUserPreferences( User user )
	{
		SimpleCriteriaBuilder criteria = new SimpleCriteriaBuilder();
		// Selects only rows whose userId equals this user's id; the user must not be null because
		// getId is called on it.
		criteria.add( SimpleCriteriaBuilder.Expression.forName( "userId" ).eq( user.getId() ) );
		List<Preference> preferences = repository.getByCriteria( criteria );
		Map<String, Preference> result = new HashMap<String, Preference>();
		for ( Preference preference : preferences ) {
			// The map is keyed by preference key, so if two rows share a key the one later in the
			// list replaces the earlier one.
			result.put( preference.getKey(), preference );
		}

		return result;
	}

	@Override
	@Transactional
	public void saveUserPreferenceValue(
			User user, String key, Object value )
	{
		// A null user gives a null user id, which makes the row global; saveGlobalPreferenceValue
		// and the snapshot, remember-user and confidence setters depend on this.
		Long userId = user != null ? user.getId() : null;
		if ( value == null ) {
			// A null value deletes the stored preference for this key instead of storing null,
			// passing exactMatch true.
			removeUserPreferences( user, key, true );
		}
		else {
			Preference preference = getUserPreference( user, key );
			if ( preference != null ) {
				// Objects.equals compares null-safely and skips the write when nothing changed, so
				// saving Long 25 over a row already holding Long 25 issues no update.
				if ( !Objects.equals( preference.getValue(), value ) ) {
					preference.setValue( value );
					repository.saveOrUpdate( preference );
				}
			}
			else {
				// No row yet for this user and key, so a new one is created with the user id, key
				// and value.
				preference = new Preference();
				preference.setUserId( userId );
				preference.setKey( key );
				preference.setValue( value );
				repository.saveOrUpdate( preference );
			}
		}
	}

	@Override
	public void removeUserPreferences( User user, String key, boolean exactMatch )
	{
		repository.removeUserPreferences( user, key, exactMatch );
	}

	@Override
	public void removeUserFilters(
			User user, FilterTypeEnum filterType )
	{
		// A null filter type clears every key under the shared "SELECTED_FILTER_" stem; otherwise
		// only that type's preference key is cleared, both with exactMatch false.
		if ( filterType == null ) {
			removeUserPreferences(
					user, "SELECTED_FILTER_", false );
		}
		else {
			removeUserPreferences( user, filterType.getPreferenceKey(), false );
		}
	}

	@Override
	public Map<String, Preference> getAllGlobalPreferences()
	{
		SimpleCriteriaBuilder criteria = new SimpleCriteriaBuilder();
		// Rows with a null userId are the global ones, the counterpart of the userId filter in
		// getAllUserPreferences.
		criteria.add( SimpleCriteriaBuilder.Expression.forName( "userId" ).isNull() );
		List<Preference> preferences = repository.getByCriteria( criteria );
		Map<String, Preference> result = new HashMap<String, Preference>();
		for ( Preference preference : preferences ) {
			result.put( preference.getKey(), preference );
		}

		return result;
	}

	@Override
	public Preference getGlobalPreference( String key )
	{
		// Global rows are addressed by passing a null user to the same user lookup.
		return repository.getUserPreference( key, null );
	}

	@Override
	public void saveGlobalPreferenceValue(
			String key, Object value )
	{
		// Delegates with a null user so the row written is global; a null value deletes the global
		// key.
		saveUserPreferenceValue( null, key, value );
	}

	@Override
	public boolean isEveryStepSnapshotGenerationEnabled()
	{
		Preference result = getUserPreference(
				null, PreferenceKeys.EACH_STEP_SNAPSHOT_GENERATION_ENABLED.toString() );
		// A missing row reads as disabled, so every-step snapshots are off by default.
		return result != null && result.getBooleanValue();
	}

	@Override
	public void saveEveryStepSnapshotGeneration(
			boolean snapshotGeneration )
	{
		saveUserPreferenceValue(
				null,
				PreferenceKeys.EACH_STEP_SNAPSHOT_GENERATION_ENABLED.toString(),
				snapshotGeneration );
	}

	@Override
	public boolean isFinalStepSnapshotGenerationEnabled()
	{
		Preference result = getUserPreference(
				null,
				PreferenceKeys.FINAL_STEP_SNAPSHOT_GENERATION_ENABLED.toString() );
		// Unlike the every-step flag, a missing row reads as enabled, so final-step snapshots are
		// on by default.
		return result == null || result.getBooleanValue();
	}

	@Override
	public void saveFinalStepSnapshotGeneration(
			boolean snapshotGeneration )
	{
		saveUserPreferenceValue(
				null,
				PreferenceKeys.FINAL_STEP_SNAPSHOT_GENERATION_ENABLED.toString(),
				snapshotGeneration );
	}

	@Override
	public boolean isSingleTaskSnapshotGenerationEnabled()
	{
		Preference result = getUserPreference(
				null,
				PreferenceKeys.SINGLE_TASK_SNAPSHOT_GENERATION_ENABLED.toString() );
		// A missing row reads as enabled, so single-task snapshots are on by default.
		return result == null || result.getBooleanValue();
	}

	@Override
	public void saveSingleTaskSnapshotGenerationEnabled(
			boolean singleTaskSnapshotGenerationEnabled )
	{
		saveUserPreferenceValue(
				null,
				PreferenceKeys.SINGLE_TASK_SNAPSHOT_GENERATION_ENABLED.toString(),
				singleTaskSnapshotGenerationEnabled );
	}

	@Override
	public boolean isRememberUserEnabled()
	{
		Preference result = getUserPreference(
				null,
				PreferenceKeys.REMEMBER_USER_ENABLE.toString() );
		// A missing row reads as disabled.
		return result == null ? false : result.getBooleanValue().booleanValue();
	}

	@Override
	public void saveRememberUserEnabled(
			boolean isRememberUserEnabled )
	{
		saveUserPreferenceValue(
				null,
				PreferenceKeys.REMEMBER_USER_ENABLE.toString(),
				isRememberUserEnabled );
	}

	@Override
	public boolean isDynamicRenderingEnabled()
	{
		Preference result = getUserPreference(
				null,
				PreferenceKeys.DYNAMIC_RENDERING_ENABLED.toString() );
		// A missing row reads as disabled.
		return result == null ? false : result.getBooleanValue().booleanValue();
	}

	@Override
	@Transactional( readOnly = true )
	public boolean isConfidenceCalculationEnable()
	{
		Preference result = getUserPreference( null, PreferenceKeys.CONFIDENCE_CALCULATION_ENABLED.toString() );
		// A missing row reads as disabled, so confidence calculation is off by default.
		return result != null && result.getBooleanValue();
	}

	@Override
	public void saveConfidenceCalculation( boolean confidenceCalculation )
	{
		saveUserPreferenceValue( null, PreferenceKeys.CONFIDENCE_CALCULATION_ENABLED.toString(),
				confidenceCalculation );
	}

	@Override
	public Collection<Preference> findUserPreferenceByTemplate(
			User user, String keyTemplate )
	{
		// The template is passed through unchanged; copyTableState passes a key prefix ending in
		// "%".
		return repository.findUserPreferenceByTemplate( user, keyTemplate );
	}

	/**
	 * Returns value of preference with key in form of Long value type. If
	 * value hasn't been set, returns default value
	 *
	 * @param preferenceKey is key of preference which value should be
	 *            returned
	 * @param defaultValue is value which will be returned if value hasn't
	 *            been set before
	 * @return preference value in form of Long object type
	 */
	@Override
	@Transactional( readOnly = true )
	public Long getLongTypePreference( PreferenceKeys preferenceKey, Long defaultValue )
	{
		Long resultValue = defaultValue;
		// The key is the enum constant's name(), looked up as a global row.
		Preference longTypePreference = getGlobalPreference( preferenceKey.name() );
		if ( longTypePreference != null ) {
			// When a row exists, its long value is returned as stored, so the default only applies
			// when the row itself is absent.
			resultValue = longTypePreference.getLongValue();
		}
		return resultValue;
	}

	/**
	 * Returns value of preference with key in form of Boolean value type. If
	 * value hasn't been set, returns default value
	 *
	 * @param preferenceKey is key of preference which value should be
	 *            returned
	 * @param defaultValue is value which will be returned if value hasn't
	 *            been set before
	 * @return preference value in form of Boolean object type
	 */
	@Override
	@Transactional( readOnly = true )
	public boolean getBooleanTypePreference( PreferenceKeys preferenceKey, boolean defaultValue )
	{
		boolean resultValue = defaultValue;
		Preference boolTypePreference = getGlobalPreference( preferenceKey.name() );
		if ( boolTypePreference != null ) {
			// The default is replaced only when a global row exists for this key.
			resultValue = boolTypePreference.getBooleanValue();
		}
		return resultValue;
	}

	/**
	 * Returns value of preference with key in form of Double value type. If
	 * value hasn't been set, returns default value
	 *
	 * @param preferenceKey is key of preference which value should be
	 *            returned
	 * @param defaultValue is value which will be returned if value hasn't
	 *            been set before
	 * @return preference value in form of Double object type
	 */
	@Override
	@Transactional( readOnly = true )
	public Double getDoubleTypePreference( PreferenceKeys preferenceKey, Double defaultValue )
	{
		Double resultValue = defaultValue;
		Preference doubleTypePreference = getGlobalPreference( preferenceKey.name() );
		if ( doubleTypePreference != null ) {
			// The default is replaced only when a global row exists for this key.
			resultValue = doubleTypePreference.getDoubleValue();
		}
		return resultValue;
	}

	@Override
	public Long getPurgeLifetime( Long defaultValue )
	{
		// The purge settings are global rows keyed by their PURGE_* constant names and fall back
		// to the caller's default when unset.
		return getLongTypePreference( PreferenceKeys.PURGE_LIFETIME, defaultValue );
	}

	@Override
	public Long getPurgeDuration( Long defaultValue )
	{
		return getLongTypePreference( PreferenceKeys.PURGE_DURATION, defaultValue );
	}

	@Override
	public Long getPurgeBatchSize( Long defaultValue )
	{
		return getLongTypePreference( PreferenceKeys.PURGE_BATCH_SIZE, defaultValue );
	}

	@Override
	public Double getPurgeSleepPause( Double defaultValue )
	{
		return getDoubleTypePreference( PreferenceKeys.PURGE_SLEEP_PAUSE, defaultValue );
	}

	@Override
	public boolean getBooleanUserPreference( PreferenceKeys key, User user, boolean defaultValue )
	{
		// Unlike the typed global getters, this reads the row owned by the given user, keyed by
		// the constant's name().
		Preference pref = getUserPreference( user, key.name() );
		boolean res = defaultValue;
		if ( pref != null ) {
			res = pref.getBooleanValue();
		}
		return res;
	}
}
