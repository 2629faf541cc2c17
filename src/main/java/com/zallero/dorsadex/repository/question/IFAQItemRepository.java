/*
 * Repository contract for FAQItem entities keyed by Long, nothing added.
 */
package com.zallero.dorsadex.repository.question;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.FAQItem;

public interface IFAQItemRepository extends IGenericRepository<FAQItem, Long> {
}
