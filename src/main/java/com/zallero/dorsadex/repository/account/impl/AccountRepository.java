/*
 * Spring repository bean for accounts that has no queries of its own, so all its data access comes
 * from the generic repository it extends.
 */
package com.zallero.dorsadex.repository.account.impl;

import com.zallero.account.model.Account;
import com.zallero.dorsadex.repository.account.IAccountRepository;
import com.zallero.repository.GenericRepository;

import org.springframework.stereotype.Repository;

@Repository
public class AccountRepository extends GenericRepository<Account, Long> implements IAccountRepository {
}
