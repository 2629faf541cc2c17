/*
 * Declares operations that build HitSubmissionDataItem question lists, optionally scoped to a
 * group, a run and template content. Other operations mix new questions into existing ones under a
 * QuestionMixStrategy, and create gold questions from a data map and a gold answer. It also
 * inherits getOriginalLineNumbers from INativeContentProvider.
 */
package com.zallero.appliance;

import com.zallero.model.HitSubmissionDataItem;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.QuestionMixStrategy;
import com.zallero.requester.model.Run;

import java.util.List;
import java.util.Map;

public interface IHitTemplateContentService extends INativeContentProvider {
    void create(List<HitSubmissionDataItem> result, Long groupId, Long runId, String templateContent);

    void create(List<HitSubmissionDataItem> result);

    void create(List<HitSubmissionDataItem> result, Long groupId);

    void create(List<HitSubmissionDataItem> result, Long groupId, Long runId);

    List<List<HitSubmissionDataItem>> createBasedOnExistQuestions(Iterable<HitSubmissionDataItem> newQuestions, List<HitSubmissionDataItem> existingQuestions, QuestionMixStrategy mixPercentageStrategy, Run run);

    void createNewGoldQuestion(
            Map<String, String> data,
            String goldAnswer,
            Boolean group,
            boolean rifRequired, boolean reviewQuestion);

    /**
     * Differs from the overload above only by also taking the AwsHit.
     */
    void createNewGoldQuestion(
            Map<String, String> data,
            String goldAnswer,
            Boolean group,
            boolean rifRequired, AwsHit hit, boolean reviewQuestion);

    void addQuestions(List<HitSubmissionDataItem> result, Long groupId, String templateContent);
}
