/*
 * Unit tests of how a RuleContext finds the majority among workers' answers and decides when two
 * answers agree. Each test builds its context through rule(), which attaches a question with a URL
 * "site" answer and an info-extraction "text" answer. It then adds one single-answer assignment
 * per value and runs prepareRuleContext, initAnswerComparator and initAnswerTypeComparators before
 * any query. Properties or comparators added after that still change what the next majority() call
 * returns on the same context.
 */
package com.zallero.objective.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;

import com.zallero.objective.IAnswerComparator;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AnswerType;
import com.zallero.requester.model.AnswerTypeEnum;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Question;

public class RuleContextTest {

    @Test
    public void majorityIsTheAnswerEnoughWorkersGave() {
        // The expected count of 2 for "red" shows that the default comparison ignores case and
        // surrounding whitespace, so " Red" agrees with "red" and "blue" stands alone.
        RuleContext rule = rule(null, "7_color_toCheck", "red", " Red", "blue");

        Set<String> majority = rule.majority();
        // Majority entries take the form field=value and keep the first agreeing answer's text
        // ("red"), not the spaced variant.
        assertEquals(Collections.singleton("7_color_toCheck=red"), majority);
        assertEquals(2, rule.count(majority));
        // contains takes a bare value, not a field=value entry, and counts the answers that match
        // it under the same comparison.
        assertEquals(2, rule.contains("RED"));

        // Under the default majority type, 0.7 empties the result although two of three answers
        // agree: 2/3 is about 0.67, which falls short of 0.7.
        rule.addProperty(RuleContext.MAJORITY_VALUE, 0.7);
        assertTrue(rule.majority().isEmpty());

        // With COUNT the value is a number of agreeing answers: 2 keeps "red", which has two, and
        // 3 leaves no majority.
        rule.addProperty(RuleContext.MAJORITY_TYPE, RuleContext.MajorityType.COUNT);
        rule.addProperty(RuleContext.MAJORITY_VALUE, 2);
        assertEquals(majority, rule.majority());
        rule.addProperty(RuleContext.MAJORITY_VALUE, 3);
        assertTrue(rule.majority().isEmpty());
    }

    @Test
    public void urlAnswersAgreeOnWhatTheRuleSaysToCompare() {
        // Under URL_DOMAIN the first two URLs agree despite the scheme, the www prefix and the
        // capital letters. URL_DOMAIN_PATH splits them by path (/about against /contact), and the
        // third URL has another host.
        String[] urls = { "https://www.Example.com/about", "http://example.com/contact", "https://other.org/about" };

        // Without a comparator property the three full strings all differ, so no value reaches a
        // majority.
        assertTrue(rule(null, "7_site_toCheck", urls).majority().isEmpty());
        assertEquals(Collections.singleton("7_site_toCheck=" + urls[0]),
                rule(RegexComparator.PredefinedRegex.URL_DOMAIN, "7_site_toCheck", urls).majority());
        assertTrue(rule(RegexComparator.PredefinedRegex.URL_DOMAIN_PATH, "7_site_toCheck", urls).majority().isEmpty());
    }

    @Test
    public void answersAgreeAsTheComparatorOfTheirFieldSays() {
        // The no-argument SubpartComparator lets "abc" agree with "ABCD" across case, and the
        // majority keeps the first answer, "ABCD".
        RuleContext prefix = rule(null, "7_name_toCheck", "ABCD", "abc");
        // Comparators are keyed by the answer code, not the form input name, and one registered
        // after the init calls still applies.
        prefix.addAnswerComparator("name", new SubpartComparator());
        assertEquals(Collections.singleton("7_name_toCheck=ABCD"), prefix.majority());
        // With false, "bc" still agrees with "abcd" although it sits inside the string rather than
        // at its start.
        RuleContext part = rule(null, "7_name_toCheck", "abcd", "bc");
        part.addAnswerComparator("name", new SubpartComparator(false));
        assertEquals(Collections.singleton("7_name_toCheck=abcd"), part.majority());

        // Info-extraction answers that tag different entities do not agree, so the text field has
        // no majority.
        assertTrue(rule(null, "7_text_toCheck", "<person>Ann</person>", "<city>Paris</city>").majority().isEmpty());

        RuleContext site = rule(null, "7_site_toCheck", "http://example.com");
        // The comparator is looked up by the full form input name, and a null answer compared with
        // a URL yields -1 rather than an exception.
        assertEquals(-1, site.getAnswerComparator("7_site_toCheck").compare("7_site_toCheck", null, "http://example.com"));
    }

    @Test
    public void aQuestionWhoseAnswerIsRetractedHasNoDifferentAnswers() {
        RuleContext rule = rule(null, "7_color_toCheck", "red");
        RuleQuestionContext question = rule.getAnswers().get(0);
        // Retracting the only assignment leaves the question nothing to disagree with.
        question.retract(rule.getAssignments().get(0));
        assertFalse(question.hasDifferentAnswers());
    }

    /**
     * The rule context of one record answered by one worker per value, for a question whose "site" answer is a URL,
     * compared as the given predefined expression says, and whose "text" answer tags the entities of a text.
     */
    private static RuleContext rule(RegexComparator.PredefinedRegex urlComparison, String field, String... values) {
        Question question = new Question();
        question.setAnswers(new ArrayList<>(Arrays.asList(answer("site", AnswerTypeEnum.URL),
                answer("text", AnswerTypeEnum.INFO_EXTRACTION))));

        RuleContext rule = new RuleContext(new BusinessRule(), null);
        rule.setQuestion(question);
        if (urlComparison != null) {
            // The property key is COMPARATOR_INFO followed by the answer code, and its value is
            // the enum constant's name.
            rule.addProperty(IAnswerComparator.COMPARATOR_INFO + "site", urlComparison.name());
        }
        for (int i = 0; i < values.length; i++) {
            // Each value becomes its own assignment A0, A1, … with its own worker, so majority
            // counts equal the number of agreeing values.
            rule.addAssignments(new RuleAssigmentContext(assignment("A" + i, field, values[i]), null));
        }
        // The three setup calls run in this order, and all of them finish before the tests query
        // the context.
        rule.prepareRuleContext();
        rule.initAnswerComparator();
        rule.initAnswerTypeComparators();
        return rule;
    }

    /**
     * The answer type's code is the enum constant's name, which keeps it in step with its type.
     */
    private static Answer answer(String code, AnswerTypeEnum type) {
        AnswerType answerType = new AnswerType();
        answerType.setCode(type.name());
        answerType.setType(type);
        Answer answer = new Answer();
        answer.setAnswerCode(code);
        answer.setAnswerTypeObject(answerType);
        return answer;
    }

    /**
     * The worker id is "W" plus the assignment id, so no two assignments share a worker. The
     * single answer is flagged toCheck and links back to its assignment.
     */
    private static AwsHitAssignment assignment(String id, String field, String value) {
        AwsHitAssignment assignment = new AwsHitAssignment();
        assignment.setAssignmentId(id);
        assignment.setWorkerNativeId("W" + id);
        AwsHitAssignmentAnswer answer = new AwsHitAssignmentAnswer();
        answer.setAwsHitAssignment(assignment);
        answer.setFormInputName(field);
        answer.setFormInputValue(value);
        answer.setToCheckAnswer(true);
        assignment.setAwsHitAssignmentAnswers(new ArrayList<>(Collections.singletonList(answer)));
        return assignment;
    }
}
