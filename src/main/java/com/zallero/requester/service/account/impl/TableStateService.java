/*
 * Persists per-user table state (row count, column layout and sort order) as user preferences,
 * resolving users by username through the user service. Row counts are stored as Long values,
 * column maps as Gson JSON strings and sort orders as plain strings, each under the caller's key.
 * Row-count saves are serialized per table and user by a distributed lock and retried once on
 * PersistenceException. copyTableState duplicates every preference whose key starts with a base
 * plus a part, rewriting that part.
 */
package com.zallero.requester.service.account.impl;

import com.zallero.account.model.Preference;
import com.zallero.account.model.User;
import com.zallero.requester.model.TableColumnItem;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.requester.service.account.ITableStateService;
import com.zallero.requester.service.account.IUserService;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.google.common.reflect.TypeToken;
import com.dorsadex.service.hazelcast.DistributedLocks;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class TableStateService
		implements ITableStateService
{

	private static final Logger logger = LoggerFactory.getLogger( TableStateService.class );

	@Autowired
	private IUserService userService;

	@Autowired
	private IPreferenceService preferenceService;

	@Autowired
	private DistributedLocks distributedLocks;

	@Override
	@Transactional( readOnly = true )
	public Integer getSavedRowsCount(
			String tableName, String userName )
	{
		Preference preference = preferenceService.getUserPreference( getUserByName( userName ), tableName );
		// Both checks are needed because a row may exist without a long value, for example one
		// holding a string; in that case null is returned.
		if ( ( preference != null ) && ( preference.getLongValue() != null ) ) {
			return preference.getLongValue().intValue();
		}
		else {
			return null;
		}

	}

	/**
	 * NOT_SUPPORTED keeps this method outside any caller transaction, so the transaction of
	 * saveUserPreferenceValue commits before the lock is released; maxAttempts 2 allows one retry.
	 */
	@Override
	@Transactional( propagation = Propagation.NOT_SUPPORTED )
	@Retryable( value = PersistenceException.class, maxAttempts = 2 )
	public void saveNewTableState(
			final String tableName,
			final User user,
			Integer rowsCount )
	{
		// The lock is scoped to this table and user id, so saves for other tables or users do not
		// wait; the user must not be null.
		distributedLocks.lockPreference( tableName, user.getId() );
		try {
			// Stored as a Long so that getSavedRowsCount can read it back through getLongValue.
			preferenceService.saveUserPreferenceValue( user, tableName, new Long( rowsCount ) );
		}
		finally {
			distributedLocks.unlockPreference( tableName, user.getId() );
		}
	}

	@Override
	@Transactional( readOnly = true )
	public Map<String, TableColumnItem> getColumns(
			String userName, String key )
	{
		if ( key != null ) {
			Preference preference = preferenceService.getUserPreference(
					getUserByName( userName ), key );

			if ( preference != null ) {
				// The anonymous TypeToken subclass captures the full generic type, which Gson
				// needs to build TableColumnItem values rather than plain maps; saveColumns uses
				// the same type when writing.
				Type collectionType =
						new TypeToken<Map<String, TableColumnItem>>()
						{
							private static final long serialVersionUID = 8792366847594745188L;
						}.getType();
				return GsonUtils.GSON.fromJson( preference.getStringValue(), collectionType );
			}
		}

		// A null key or a missing row both yield null.
		return null;
	}

	@Override
	public List<String> getColumnsFromPreferences(
			String userName, String keyPreference )
	{
		List<String> columns = new ArrayList<>();
		Map<String, TableColumnItem> columnsMap = getColumns( userName, keyPreference );

		if ( columnsMap != null ) {
			for ( Map.Entry<String, TableColumnItem> entry : columnsMap.entrySet() ) {
				// Only columns that are rendered and not always visible are listed, by title, in
				// the map's iteration order.
				if ( entry.getValue().getRendered() && !entry.getValue().getAlwaysVisible() ) {
					columns.add( entry.getValue().getTitle() );
				}
			}
		}

		return columns;
	}

	@Override
	public void saveColumns(
			String userName, String key, Map<String, TableColumnItem> columns )
	{
		if ( key != null ) {
			Type collectionType =
					new TypeToken<Map<String, TableColumnItem>>()
					{
						private static final long serialVersionUID = 8792366847594745188L;
					}.getType();

			String stringValue = GsonUtils.GSON.toJson( columns, collectionType );
			preferenceService.saveUserPreferenceValue( getUserByName( userName ), key, stringValue );
			logger.debug( "Saved column state" );
		}
	}

	@Override
	@Transactional( readOnly = true )
	public String getSortOrder(
			String userName, String key )
	{
		if ( key != null ) {
			Preference preference = preferenceService.getUserPreference(
					getUserByName( userName ), key );
			if ( preference != null ) {
				return preference.getStringValue();
			}
		}

		return null;
	}

	@Override
	public void saveSortOrder(
			String userName, String key, String value )
	{
		if ( key != null ) {
			preferenceService.saveUserPreferenceValue( getUserByName( userName ), key, value );
		}
	}

	@Override
	public void copyTableState(
			String userName, String keyBase, String oldPart, String newPart )
	{
		User user = getUserByName( userName );
		// keyBase now ends with oldPart, so a base "orders_" with part "v1" gives the pattern
		// "orders_v1%".
		keyBase += oldPart;
		Collection<Preference> preferences = preferenceService.findUserPreferenceByTemplate(
				user, keyBase + "%" );
		for ( Preference p : preferences ) {
			// replaceFirst treats oldPart as a regular expression and replaces its first match, so
			// "orders_v1_cols" with parts "v1" and "v2" becomes "orders_v2_cols".
			String key = p.getKey().replaceFirst( oldPart, newPart );
			// saveUserPreference copies the values onto the row for the new key, creating it if
			// needed, so the source row stays unchanged.
			preferenceService.saveUserPreference( user, key, p );
		}
	}

	private User getUserByName( String name )
	{
		return userService.getByUsername( name );
	}
}
