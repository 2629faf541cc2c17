/*
 * Serves the one account in the system and the global preference entries. Reads run in read-only
 * transactions, and writes run in the class-wide transaction. getAccount enforces that exactly one
 * account exists. getPreference looks a preference up by the name of its key, and getHoursToIdle
 * and isUsedInPreferences read typed values through it.
 */
package com.zallero.requester.service.account.impl;

import com.zallero.account.model.Account;
import com.zallero.account.model.Preference;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.enums.RuleTypeEnum;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.account.IAccountService;
import com.zallero.utils.UUIDUtils;
import com.zallero.dorsadex.repository.account.IAccountRepository;
import com.zallero.dorsadex.repository.account.IPreferenceRepository;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class AccountService extends BaseService<Account, Long> implements IAccountService {

	private static final Logger logger = LoggerFactory.getLogger(AccountService.class);

	/**
	 * Fallback used by getHoursToIdle when no IDLE_PERIOD preference is stored.
	 */
	private static final long DEFAULT_IDLE_PERIOD_IN_HOURS = 3;

	@Autowired
	private IAccountRepository accountRepository;

	@Autowired
	private IPreferenceRepository preferenceRepository;


	@Override
	@Transactional(readOnly = true)
	public Account getAccountByCrowdControlAccessKey(String crowdControlAccessKey) {

		return accountRepository.getByProperty("crowdControlAccessKey", crowdControlAccessKey);

	}

	@Override
	@Transactional(readOnly = true)
	public boolean accountExists(String uuid) {

		return (accountRepository.getByProperty("uuid", uuid) != null);

	}

	@Override
	@Transactional(readOnly = true)
	public Account getAccountWithUsers() {

		Account account = getAccount();

		// Reloads the account by uuid with the users association fetched eagerly.
		return accountRepository.getEager("uuid", account.getUuid(), "users");

	}


	@Override
	public void updateAccount(Account account) {

		logger.debug("Account update for {}", account);

		// Access and secret keys are generated together, and only when the access key is missing,
		// so existing keys survive every later update.
		if (account.getCrowdControlAccessKey() == null) {

			account.setCrowdControlAccessKey(UUIDUtils.generateUUID());

			account.setCrowdControlSecretKey(UUIDUtils.generateUUID());

		}

		accountRepository.saveOrUpdate(account);
	}

	@Override
	@Transactional(readOnly = true)
	public Account getAccount() {

		// Throws when zero accounts or more than one exist, so callers can rely on exactly one
		// account being returned.
		List<Account> result = accountRepository.findAll();

		if (result.isEmpty()) {

			throw new RuntimeException("There must be an account in the system.");

		}

		if (result.size() > 1) {

			throw new RuntimeException("There must be ONE account in the system.");

		}

		return result.get(0);

	}

	@Override
	public void saveOrUpdate(Collection<Preference> preferences) {

		preferenceRepository.saveOrUpdate(preferences);

	}

	@Override
	@Transactional(readOnly = true)
	public Preference getPreference(PreferenceKeys key) {

		// Delegates with the enum constant's name, so a preference stored under the key
		// IDLE_PERIOD matches PreferenceKeys.IDLE_PERIOD.
		return getPreference(key.name());

	}

	@Override
	@Transactional(readOnly = true)
	public Preference getPreference(String key) {

		return preferenceRepository.getByProperty("key", key);

	}

	@Override
	@Transactional(readOnly = true)
	public String getPreferenceStringValue(PreferenceKeys key) {

		Preference pref = getPreference(key);

		return (pref != null ? pref.getStringValue() : null);

	}

	@Override
	@Transactional(readOnly = true)
	public long getHoursToIdle() {

		long hoursToIdle;

		Preference preference = getPreference(PreferenceKeys.IDLE_PERIOD);

		if (preference == null) {

			hoursToIdle = DEFAULT_IDLE_PERIOD_IN_HOURS;

			logger.debug("Used default {} hours for idle runs detection", hoursToIdle);

		} else {

			// A stored preference's long value replaces the default of 3 hours.
			hoursToIdle = preference.getLongValue();

			logger.debug("Retrieved value {} from preferences for idle runs detection", hoursToIdle);

		}

		return hoursToIdle;

	}

	@Override
	public boolean isUsedInPreferences(BusinessRule rule) {

		// True only for task-comparator rules whose id equals the value of the sandbox or the
		// production comparator preference; other rule types never trigger a lookup.
		return rule.getRuleType() == RuleTypeEnum.TASK_COMPARATOR &&

				(isPreferenceLongValue(PreferenceKeys.TASK_COMPARATOR_SANDBOX, rule.getId())
						||
						isPreferenceLongValue(PreferenceKeys.TASK_COMPARATOR_PRODUCTION, rule.getId()));
	}

	@Override
	protected IGenericRepository<Account, Long> getRepository() {
		// Supplies the repository that the generic BaseService operations work on.
		return accountRepository;
	}


	private boolean isPreferenceLongValue(PreferenceKeys key, long value) {

		Preference preference = getPreference(key);

		// Both null checks come first because == unboxes the Long; a missing preference or value
		// gives false.
		return (preference != null &&
				preference.getLongValue() != null &&
				value == preference.getLongValue());

	}

}
