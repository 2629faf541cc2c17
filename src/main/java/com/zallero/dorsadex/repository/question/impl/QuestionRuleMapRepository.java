/*
 * Spring repository bean for QuestionRuleMap entities; the generic repository base provides all
 * persistence, and the class adds no query.
 */
package com.zallero.dorsadex.repository.question.impl;

import com.zallero.dorsadex.repository.question.IQuestionRuleMapRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.QuestionRuleMap;
import org.springframework.stereotype.Repository;

@Repository
public class QuestionRuleMapRepository extends GenericRepository<QuestionRuleMap, Long> implements IQuestionRuleMapRepository {
}
