package com.zallero.objective.model;

import com.zallero.objective.util.AnswersUtil;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.util.AnswerUtils;
import com.google.common.base.Joiner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Per-question state inside a RuleContext: the answers workers gave for one input identifier, any
 * known gold value, and the approved answer.
 */
public class RuleQuestionContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private RuleContext parent;

    /**
     * Name of input from which answers are got
     */
    private String identifier;

    /**
     * In advance known value
     */
    private String inAdvanceKnownValue;

    /**
     * List of all answers provided by workers
     */
    private List<AwsHitAssignmentAnswer> answers = new ArrayList<AwsHitAssignmentAnswer>();

    /**
     * Approved answer, i.e. answer from answer list which was calculated by
     * majority
     */
    private String approvedAnswer;

    /**
     * state of question true - mark question as golden question
     */
    private boolean questionMarkedAsGold = false;

    /**
     * Flag which stores information whether current question is a gold
     * question.
     * 
     * In case when we have a question with several answers, and first of them
     * is gold one, it doesn't mean that all answers are gold. Each answer must
     * separately be checked whether it is a golden one.
     */
    private boolean gold;


    public RuleQuestionContext() {
    }

    /**
     * Mark this question as golden one. Should be called only from rule
     * context.
     */
    public void markAsGoldQuestion() {
        // A question that already has a known value from gold data is never flagged by this call.
        if (inAdvanceKnownValue == null) {
            questionMarkedAsGold = true;
        }
    }

    /**
     * Retract the assignment which represents (group of) hits which in its turn
     * may contain several inputFields/questions(questions). Here we need to
     * find all corresponding answers (inputFields) and retract all of them.
     * 
     * @param assignment
     *            ruleAssignmentContext (contains represent current hit group)
     */
    public void retract(RuleAssigmentContext assignment) {
        // Answers are removed by equals, so only those matching elements of this list are removed.
        for (AwsHitAssignmentAnswer answer : assignment.getAssignment().getAnswersToCheck()) {
            answers.remove(answer);
        }
    }

    /**
     * Checks whether the answer values of this question were given a
     * different number of times.
     * 
     * @return true if not all answer values have the same count.
     */
    public boolean hasDifferentAnswers() {
        Map<String, Map<String, Integer>> answerCount = RuleStatisticHelper.calculateStatisticMap(answers, this.identifier,
                this.parent, true);

        Map<String, Integer> inputFieldAnswers = answerCount.get(this.identifier);
        if (inputFieldAnswers == null) {
            return false;
        }
        // A HashSet of the per-value counts; more than one distinct count means the values were
        // not chosen equally often. A missing identifier entry means there are no answers to
        // compare.
        Set<Integer> count = new HashSet<Integer>(inputFieldAnswers.values()); // Find unique
                                                                              // values
        return count.size() > 1;
    }

    /**
     * Count answers equal to the given value
     * 
     * @param value
     *            - answer (postfix) to be checked
     * @return number of answers
     */
    @Deprecated
    public int contains(String value) {
        return count(value);
    }

    /**
     * Scans answers until it finds a gold answer that has a correct value. After the loop, gold
     * holds the flag of the last answer examined, which is not necessarily any single earlier one.
     */
    public void prepareRuleContext() {
        for (AwsHitAssignmentAnswer answer : answers) {
            gold = BooleanUtils.isTrue(answer.getGold());
            if (gold && answer.getCorrectInputValue() != null) {
                inAdvanceKnownValue = answer.getCorrectInputValue();
                break;
            }
        }
    }

    /**
     * Count answers equal to postfix ('postfix')
     * 
     * @param answer
     *            - answer (postfix) to be checked
     * @return number of answers
     */
    public int count(String answer) {
        if (answer != null) {
            // A bare value is qualified as "identifier=value" so it matches the form used by the
            // statistic helper. Values already containing '=' are passed through unchanged.
            if (!answer.contains("=")) {
                answer = identifier + "=" + answer;
            }
            return RuleStatisticHelper.countAnswers(this.answers, answer, this.parent);
        }
        return 0;
    }

    /**
     * Count all answers inside Set Return number of equal answers
     * 
     * @param answers
     *            - answers to be counted
     * @return number of answers
     */
    public int count(Set<String> answers) {
        int result = 0;
        for (String value : answers) {
            // Only entries whose prefix is this identifier are counted; the prefix check would
            // also accept other identifiers that begin with the same text.
            if (value.startsWith(this.identifier)) {
                result += count(value);
            }
        }
        return result;
    }

    /**
     * Calculating majority for question
     * 
     * @return postfix of answer which is majority
     */
    public String majority() {
        Set<String> result = RuleStatisticHelper.findMajorityForInputField(this.answers, identifier, parent);
        if (result.isEmpty()) {
            return null;
        }
        // When majority is tied, the value returned is whichever the set's iterator yields first.
        return result.iterator().next();
    }

    public Set<String> majorityMulti() {
        return RuleStatisticHelper.findMajorityForInputField(this.answers, identifier, parent);
    }

    /**
     * Approve the first answer of this question that the given assignment
     * has
     * 
     * @param rac
     *            - assignment context
     */
    public void approveQuestion(RuleAssigmentContext rac) {
        for (AwsHitAssignmentAnswer answer : this.answers) {
            // Stops at the first answer this assignment gave, so only one value is approved even
            // if the assignment has several.
            if (rac.hasValue(this, answer.getFormInputValue()) != 0) {
                approvedAnswer = answer.getFormInputValue();
                break;
            }
        }
    }

    /**
     * Approve question
     * 
     * @param answers
     *            - approving answer for question
     */
    public void approveQuestion(Set<String> answers) {
        for (String value : answers) {
            if (value.startsWith(this.identifier)) {
                // Keeps the text after the first '='; a value without '=' is kept whole because
                // indexOf returns -1.
                String formInputFieldValue = value.substring(value.indexOf('=') + 1,
                        value.length());
                // Several matching values are joined with the field's multi-value delimiter, and
                // appended to any answer already approved.
                if (approvedAnswer == null) {
                    approvedAnswer = formInputFieldValue;
                } else {
                    String delimeter = AnswersUtil.getMultivalueAnswerDelimeter(identifier, parent);
                    approvedAnswer += delimeter + formInputFieldValue;
                }
            }
        }
    }

    /**
     * Approve question based on the answer postfix example: user have to set
     * postfix
     * 
     * @param answer
     *            - approving answer for question
     */
    public void approveQuestion(String answer) {
        // Appends instead of replacing, so repeated calls accumulate values separated by the
        // delimiter.
        if (approvedAnswer == null) {
            approvedAnswer = answer;
        } else {
            String delimeter = AnswersUtil.getMultivalueAnswerDelimeter(identifier, parent);
            approvedAnswer += delimeter + answer;
        }
    }

    /**
     * Transform main answers list to the set of all answer values and call
     * approveQuestion(Set<String> answers)
     */
    public void approveQuestion() {
        // Approves every distinct answer value, not just the majority.
        Set<String> tmp = new HashSet<String>();

        Map<String, Map<String, Integer>> answerCount = RuleStatisticHelper.calculateStatisticMap(this.answers, this.identifier,
                this.parent, true);

        Map<String, Integer> inputFieldAnswers = answerCount.get(this.identifier);

        if (inputFieldAnswers != null) {
            for (String inputFieldValue : inputFieldAnswers.keySet()) {
                tmp.add(identifier + "=" + inputFieldValue);
            }
        }
        approveQuestion(tmp);
    }

    /**
     * Method which answers list for question. we collecting all worker answer
     * for this question.
     * 
     * @return answer values
     */
    private List<String> getAnswerList() {
        List<String> result = new ArrayList<String>();

        Map<String, Map<String, Integer>> answerCount = RuleStatisticHelper.calculateStatisticMap(this.answers, this.identifier,
                this.parent, true);

        Map<String, Integer> inputFieldAnswers = answerCount.get(this.identifier);

        if (inputFieldAnswers != null) {
            result.addAll(inputFieldAnswers.keySet());
        }

        return result;
    }

    /* **************************************************************
     * GETTERS AND SETTERS
     * **************************************************************
     */

    /**
     * Get the status of question whether it's approved or not.
     * 
     * @return true - approved and false for reject.
     */
    public boolean isApproved() {
        return approvedAnswer != null;
    }

    public void setApprovedAnswer(String approvedAnswer) {
        this.approvedAnswer = approvedAnswer;
    }

    public String getInAdvanceKnownValue() {
        return inAdvanceKnownValue;
    }

    public void setInAdvanceKnownValue(String inAdvanceKnownValue) {
        this.inAdvanceKnownValue = inAdvanceKnownValue;
    }

    public boolean isGoldQuestion() {
        return gold;
    }

    public String getApprovedAnswer() {
        return approvedAnswer;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Text before the first '_' of the identifier; an identifier without '_' makes substring
     * throw.
     */
    public String getID() {
        return identifier.substring(0, identifier.indexOf('_'));
    }

    /**
     * Text after the first '_'; without '_' the whole identifier is returned.
     */
    public String getQuestionName() {
        return identifier.substring(identifier.indexOf('_') + 1, identifier.length());
    }

    public List<AwsHitAssignmentAnswer> getAnswers() {
        return answers;
    }

    public void setAnswers(List<AwsHitAssignmentAnswer> answers) {
        this.answers = answers;
    }

    public RuleContext getParent() {
        return parent;
    }

    public void setParent(RuleContext parent) {
        this.parent = parent;
    }

    public boolean isQuestionMarkedAsGold() {
        return questionMarkedAsGold;
    }

    public void setQuestionMarkedAsGold(boolean questionMarkedAsGold) {
        this.questionMarkedAsGold = questionMarkedAsGold;
    }


    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder(90);
        List<String> answers = getAnswerList();

        // Sorted so the printed answer list is stable between runs.
        Collections.sort(answers);

        builder.append("ID: ").append(this.getIdentifier()).append(", GOLD[")
                .append(this.getInAdvanceKnownValue() == null ? "" : this.getInAdvanceKnownValue()).append("]; ")
                .append("Answers: ").append(answers);

        // Majority is listed only for non-gold questions, with the "identifier=" prefix removed
        // from each value.
        if (!this.isGoldQuestion()) {
            // properly handle multi answers for majority
            builder.append("; ").append("Majority: ");
            Set<String> majority = this.majorityMulti();
            List<String> majorityValues = new ArrayList<String>();
            for (String v : majority) {
                majorityValues.add(v.substring(v.indexOf('=') + 1));
            }
            builder.append(Joiner.on(",").join(majorityValues));

        }

        builder.append("; ").append("Approved: ").append(this.isApproved());
        builder.append(": ").append(this.getApprovedAnswer());

        if (questionMarkedAsGold) {
            builder.append(", Mark as GOLDEN");
        }

        return builder.toString();
    }
    
    /**
     * parse answer code from input field
     */
    public String parseAnswerCode(String formInputName){
        return AnswerUtils.extractAnswerCode(formInputName);
    }
}
