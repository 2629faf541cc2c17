/*
 * Contract for money figures: a user's balance and the projected spending of runs, both as
 * BigDecimal.
 */
package com.zallero.requester.service.account;

import com.zallero.account.model.User;
import com.zallero.requester.model.Run;

import java.math.BigDecimal;
import java.util.List;

public interface IBalanceService {

    BigDecimal getBalanceForUser(User user);

    BigDecimal getProjectedSpending(List<Run> runs);
}
