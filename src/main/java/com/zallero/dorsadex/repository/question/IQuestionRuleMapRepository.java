/*
 * Repository contract for QuestionRuleMap entities with Long ids and no extra methods.
 */
package com.zallero.dorsadex.repository.question;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.QuestionRuleMap;

public interface IQuestionRuleMapRepository extends IGenericRepository<QuestionRuleMap, Long> {
}
