/*
 * Contract for checking a License, taking an initerrupted flag, with a boolean result.
 */
package com.zallero.requester.service.account;

import com.zallero.account.model.License;

public interface IAccountBalanceSyncService {

    boolean checkLicenseByEnv(License license, boolean initerrupted);
}
