/*
 * Repository contract for BusinessRule entities keyed by Long, nothing added.
 */
package com.zallero.dorsadex.repository.rule;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.BusinessRule;

public interface IBusinessRuleRepository extends IGenericRepository<BusinessRule, Long> {
}
