package com.zallero.requester.service.account;

import com.zallero.account.model.Account;
import com.zallero.account.model.Preference;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.service.IBaseService;

import java.io.Serializable;
import java.util.Collection;

/**
 * Provides interface to work with Account stored in database. <br />
 *
 * @see Account Account entity grouped UserGroup which have User and preference parameters which used
 * by core system and saved in Database.
 */
public interface IAccountService extends IBaseService<Account, Long>, Serializable  {

    /**
     * Return current account with users, user groups, tags and preferences, by standart way it retrieve just first
     * found row. <br />
     * If account does'nt exist - return null.
     *
     * @return Account for current system
     */
    Account getAccount();

    /**
     * Tells whether an account with this name exists.
     */
    boolean accountExists(String accountName);

    /**
     * Return current account with users, user groups, tags and preferences by any accessKey,
     * using other accounts security key is prohibit.<br />
     * If account does'nt exist - return null.
     *
     * @param accessKey access key to get Account
     *
     * @return Account with users which map with access key
     */
    Account getAccountByCrowdControlAccessKey(String accessKey);

    /**
     * Returns the account with its users loaded.
     */
    Account getAccountWithUsers();

    /**
     * Update attribute to exists account.
     *
     * @param account account to be updated
     */
    void updateAccount(Account account);

    /**
     * Save list of preferences. Preferences should be saved for existing account.
     *
     * @param preferences list of preferences
     */
    void saveOrUpdate(Collection<Preference> preferences);
    
    /**
     * Return account preference by preference key.
     *
     * @param key key of preference parameter which we want to receive
     * @return Preference stored for the key
     */
    Preference getPreference(PreferenceKeys key);
    
    /**
     * Return by standart way first preference parameter stored in preferences table for account by preference name<br />
     * If preference does'nt exist - return null.
     *
     * @param prefKey Name of preference parameter which we want to receive
     * @return Preference which load from Account preferences table
     */
    Preference getPreference(String prefKey);
    
    /**
     * Method return just first preference parameter value as string. In case if we did'nt found such information - method wiil return null <br />
     *
     * @param prefKey Name of preference parameter which we want to receive
     * @return String value of Account {@link com.zallero.account.model.Preference} parameter value received by Preference name.
     */
    String getPreferenceStringValue(PreferenceKeys prefKey);
    
    /**
     * Returns number of hours to idle shutdown.
     * @return number of hours to idle shutdown
     */
    long getHoursToIdle();

    /**
     * Tells whether any account preference refers to the given business rule.
     */
    boolean isUsedInPreferences(BusinessRule businessRule);
}
