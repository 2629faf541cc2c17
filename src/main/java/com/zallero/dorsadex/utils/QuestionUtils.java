/*
 * Decides whether an edited question differs in data from its original. It compares the
 * qualification instruction, the FAQ items, the HIT template content, the answers matched by
 * answer code, and the remaining JSON content. Checks run in that order and stop at the first
 * difference. Answers must have the same count, and each original answer must equal the saved
 * answer that has the same code.
 */
package com.zallero.dorsadex.utils;

import com.zallero.requester.model.Answer;
import com.zallero.requester.model.Question;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class QuestionUtils {

    public static final String DEFAULT_GOLD_START_FILED_NAME = "gold_";

    private QuestionUtils() {

    }

    public static boolean isQuestionDataChanged(Question savedQuestion, Question originalQuestion) {
        // The clones have their template content cleared, so the JSON comparison below leaves template
        // content out. The HIT template is compared separately.
        Question savedQuestionClone = savedQuestion.clone();
        savedQuestionClone.setTemplateContent(null);
        Question originalQuestionClone = originalQuestion.clone();
        originalQuestionClone.setTemplateContent(null);

        // Returns true as soon as any part differs, so later checks are skipped.
        return isQualificationInstructionOrFaqItemsChanged(savedQuestion, originalQuestion) ||
                !StringUtils.equals(savedQuestion.getHitTemplate().getContent(), originalQuestion.getHitTemplate().getContent()) ||
                isAnswersDataChanged(savedQuestion, originalQuestion) ||
                !StringUtils.equals(savedQuestionClone.getJsonContent(), originalQuestionClone.getJsonContent());
    }

    private static boolean isQualificationInstructionOrFaqItemsChanged(Question savedQuestion, Question originalQuestion) {
        return !StringUtils.equals(savedQuestion.getQualificationInstruction(), originalQuestion.getQualificationInstruction()) ||
                !savedQuestion.getFaqItems().equals(originalQuestion.getFaqItems());
    }

    public static boolean isAnswersDataChanged(Question savedQuestion, Question originalQuestion) {
        List<Answer> savedAnswers = savedQuestion.getAnswers();
        List<Answer> originalAnswers = originalQuestion.getAnswers();
        // A different answer count means a change without any further matching.
        if (savedAnswers.size() != originalAnswers.size()) {
            return true;
        }
        // If saved answers share a code, the last one wins in this map. Example: saved [A, B] and
        // original [A, C] fail on C, whose code has no saved entry.
        Map<String, Answer> savedAnswerMap = new HashMap<>(savedAnswers.size());
        for (Answer savedAnswer : savedAnswers) {
            savedAnswerMap.put(savedAnswer.getAnswerCode(), savedAnswer);
        }
        for (Answer originalAnswer : originalAnswers) {
            Answer savedAnswer = savedAnswerMap.get(originalAnswer.getAnswerCode());
            if (savedAnswer == null) {
                return true;
            } else {
                // Answers with matching codes must also be equal by Answer.equals, so any field
                // difference counts as a change.
                if (!originalAnswer.equals(savedAnswer)) {
                    return true;
                }
            }
        }
        return false;
    }
}
