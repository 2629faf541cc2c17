/*
 * Repository for Account entities with Long ids, adding nothing beyond the inherited generic
 * operations.
 */
package com.zallero.dorsadex.repository.account;

import com.zallero.account.model.Account;
import com.zallero.repository.IGenericRepository;

public interface IAccountRepository extends IGenericRepository<Account, Long> {
}
