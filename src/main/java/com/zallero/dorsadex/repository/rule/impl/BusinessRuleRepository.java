/*
 * Spring repository bean for BusinessRule entities with Long ids. It inherits its operations from
 * GenericRepository and adds no methods of its own.
 */
package com.zallero.dorsadex.repository.rule.impl;

import com.zallero.dorsadex.repository.rule.IBusinessRuleRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.BusinessRule;
import org.springframework.stereotype.Repository;

@Repository
public class BusinessRuleRepository extends GenericRepository<BusinessRule, Long> implements IBusinessRuleRepository {
}
