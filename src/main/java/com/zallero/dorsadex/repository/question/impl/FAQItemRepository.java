/*
 * Spring repository bean for FAQItem entities, relying on the generic repository base for every
 * persistence operation.
 */
package com.zallero.dorsadex.repository.question.impl;

import com.zallero.dorsadex.repository.question.IFAQItemRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.FAQItem;
import org.springframework.stereotype.Repository;

@Repository
public class FAQItemRepository extends GenericRepository<FAQItem, Long> implements IFAQItemRepository {
}
