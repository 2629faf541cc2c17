/*
 * Service contract for question mix strategies, built either from run estimates or from a campaign
 * and persisted through the base service with Long ids. Beyond counting HITs, it turns a strategy
 * into per-HIT item descriptors and groups or mixes main and gold items into one list per HIT.
 */
package com.zallero.requester.service.question;

import com.zallero.model.HitSubmissionDataItem;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.QuestionMixStrategy;
import com.zallero.requester.model.json.RunEstimatesModel;
import com.zallero.requester.service.IBaseService;

import java.util.List;

public interface IQuestionMixStrategyService extends IBaseService<QuestionMixStrategy, Long> {

    QuestionMixStrategy createFromRunEstimatesModel(RunEstimatesModel runEstimates, Question question);

    /**
     * Get predicted HIT count according to parameters of strategy
     */
    int calculateHitCount(QuestionMixStrategy strategy);

    List<HitItemsDescriptor> createHitItemDescriptors(QuestionMixStrategy strategy, int nextHitIndex, int hitsToCreate);

    QuestionMixStrategy createQuestionMixStrategy(Campaign campaign);

    /**
     * Main and gold items come from separate providers, and each inner list of the result holds
     * one HIT's items.
     */
    List<List<HitSubmissionDataItem>> groupItemsByHit(List<HitItemsDescriptor> hitItemDescriptors, IHitItemProvider mainItemProvider,
            IHitItemProvider goldProvider);

    List<List<HitSubmissionDataItem>> mixItems(QuestionMixStrategy mixStrategy, List<HitSubmissionDataItem> mainItems,
            List<HitSubmissionDataItem> goldItems);

    List<List<HitSubmissionDataItem>> mixExactGoldQuantity(QuestionMixStrategy mixStrategy, List<HitSubmissionDataItem> mainItems,
            List<HitSubmissionDataItem> goldItems);
}
