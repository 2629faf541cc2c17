/*
 * Keeps license balances and credential validity in step with the remote service, and emails users
 * when a balance falls below their limit. A balance sync runs as notify-then-update.
 * sendEmailNotifications reads the stored old balance through needNotification, and only then does
 * updateLicenseBalance replace it, and only if it changed. amazonCredentialValidation probes each
 * license through checkLicenseByEnv and saves the resulting valid flag.
 */
package com.zallero.requester.service.account.impl;

import com.zallero.account.model.License;
import com.zallero.account.model.Preference;
import com.zallero.account.model.User;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.crowdcontrol.mturk.endpoint.IClientFactory;
import com.zallero.requester.service.account.IAccountBalanceSyncService;
import com.zallero.requester.service.account.ILicenseService;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.requester.service.account.IUserService;
import com.zallero.requester.util.MailSender;
import com.dorsadex.service.properties.ServiceProperties;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AccountBalanceSyncService implements IAccountBalanceSyncService {

	private static final Logger logger = LoggerFactory.getLogger(AccountBalanceSyncService.class);

	@Autowired
	private IUserService userService;

	@Autowired
	private ILicenseService licenseService;

	@Autowired
	private IClientFactory clientFactory;

	@Autowired
	private MailSender mailSenderService;

	@Autowired
	private IPreferenceService preferenceService;

	@Autowired
	private ServiceProperties serviceProperties;


	@Override
	public boolean checkLicenseByEnv(final License license, final boolean sandbox) {

		boolean result = false;

		try {

			clientFactory.getClient(license, sandbox).searchTasks(1);

			result = true;

		} catch (Exception e) {

			logger.warn("Wrong amazon credentials. License = {}, sandbox = {}", license.getName(), sandbox, e);

		}
		
		return result;

	}

	@Transactional
	public boolean updateLicenseBalance(final long licenseId, final BigDecimal newBalance) throws Exception {

		License license = licenseService.getById(licenseId);

		Double oldBalanceValue = license.getBalanceValue();
		
		BigDecimal ob = BigDecimal.valueOf(oldBalanceValue);
		
		
		// compareTo ignores scale, so 12.5 and 12.50 count as equal; then nothing is logged or
		// saved and the method returns false.
		if (newBalance.compareTo(ob) != 0) {

			Object[] logParams = new Object[] {license.getUuid(), oldBalanceValue, newBalance};

			logger.debug("Account balance for license '{}' changed: old {}, new {}", logParams);

			license.setBalanceValue(newBalance.doubleValue());

			// Stores a display string next to the numeric value, for example 1234.5 becomes
			// $1,234.50 in US currency format.
			String formattedBalance = NumberFormat.getCurrencyInstance(Locale.US).format(newBalance.doubleValue());

			license.setBalance(formattedBalance);

			licenseService.save(license);

			return true;

		} else {

			return false;

		}

	}

	public int sendEmailNotifications(long licenseId, BigDecimal newBalance) throws Exception {

		List<User> notifiableUsers = userService.findUsersForAccountBalanceNotification();

		// With no users to notify, the license is not loaded at all and 0 is returned.
		if (notifiableUsers.isEmpty()) {

			return 0;

		}

		License license = licenseService.getById(licenseId);

		int res = 0;

		for (User user : notifiableUsers) {

			boolean notificationRequired = needNotification(newBalance, license.getBalanceValue(), user);

			if (notificationRequired) {

				this.mailSenderService.sendMessage(user, newBalance.toString());

				res++;

			}

		}

		return res;

	}

	boolean needNotification(BigDecimal newBalance, Double oldBalance, User user) throws Exception {

		boolean result = false;

		if (oldBalance != null) {

			Double accountBalanceLimit = getBalanceLimit(user);

			// Fires only on a downward crossing of the limit. With limit 10, old 12 and new 8 give
			// true, but old 9 and new 5 give false, so users already below the limit are not
			// emailed again on every sync.
			result = (oldBalance >= accountBalanceLimit &&
					newBalance.doubleValue() < accountBalanceLimit);

			if (result) {

				Object[] logParams = new Object[] {user.getUsername(), newBalance, accountBalanceLimit};

				logger.info("Need to notify user '{}' : balance {} <  threshold {}", logParams);

			}

		}

		return result;

	}

	/**
	 * Returns user notification limit. If user has no that limit,
	 * {@link ServiceProperties#getAccountBalanceLimit()} returned
	 */
	private Double getBalanceLimit(User user) {

		try {

			Preference limitPreference = preferenceService
					.getUserPreference(user, PreferenceKeys.BALANCE_LIMIT_VALUE_KEY.name());

			Double res = serviceProperties.getAccountBalanceLimit();

			// A user preference overrides the configured default. A value that does not parse as a
			// number throws, and the catch then returns the default.
			if (limitPreference != null && limitPreference.getValue() != null) {

				res = Double.valueOf(limitPreference.getValue().toString());

			}

			return res;

		} catch (Exception e) {

			logger.error("Failed to retrieve balance limit for user {}", user.getUsername(), e);

			return serviceProperties.getAccountBalanceLimit();

		}

	}

	@Transactional
	public void amazonCredentialValidation() {

		for (License l : this.licenseService.findAll()) {

			if (!l.isActive()) {

				l.setValid(false);

			} else {

				// An active license is valid if either environment accepts it; the production
				// probe runs only when the sandbox probe fails.
				l.setValid(this.checkLicenseByEnv(l, true) || this.checkLicenseByEnv(l, false));

			}

			this.licenseService.save(l);

		}

	}

}
