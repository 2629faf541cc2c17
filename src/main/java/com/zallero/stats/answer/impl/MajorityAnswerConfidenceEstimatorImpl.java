/*
 * Computes the probability that a question's majority answer is correct, given each worker's
 * individual confidence. Workers are grouped by the answer they gave. For each group taken in turn
 * as the correct one, the outcome probability is the product of p for that group's members and 1-p
 * for every other worker. The majority's outcome is then divided by the sum over all such
 * outcomes. With a fixed number of options, each product is also scaled by a coefficient for how
 * the wrong answers can spread over the remaining options; free text passes 0 options and skips
 * it.
 */
package com.zallero.stats.answer.impl;

import com.zallero.stats.answer.MajorityAnswerConfidenceEstimator;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MajorityAnswerConfidenceEstimatorImpl implements MajorityAnswerConfidenceEstimator {
    private static final Logger logger = LoggerFactory.getLogger(MajorityAnswerConfidenceEstimatorImpl.class);

    /**
     * Runs the single-question calculation once for each question key of workerAnswersIndices.
     * Each such key must also appear in majorityGroups and optionNumbers: the option count is
     * unboxed to an int and the group is copied into a set. Questions present only in the other
     * maps are ignored.
     */
    @Override
    public Map<String, Double> estimateAnswerSetConfidence(Map<String, Multimap<String, String>> workerAnswersIndices,
                                                           Map<String, Double> workerConfidences,
                                                           Map<String, Collection<String>> majorityGroups,
                                                           Map<String, Integer> optionNumbers) {
        Map<String, Double> result = Maps.newHashMap();
        for (Map.Entry<String, Multimap<String, String>> entry : workerAnswersIndices.entrySet()) {
            String quesiton = entry.getKey();
            Multimap<String, String> partition = entry.getValue();
            Collection<String> majorityGroup = majorityGroups.get(quesiton);
            int optionNumber = optionNumbers.get(quesiton);
            double confidence = estimateConfidenceLevel(partition, majorityGroup, workerConfidences,
                    optionNumber);
            result.put(quesiton, confidence);
        }
        return result;
    }

    @Override
    public double estimateFixedOptionsAnswerConfidence(Multimap<String, String> answerWorkersIndex,
                                                       Map<String, Double> workerConfidences,
                                                       int optionNumber,
                                                       Collection<String> majorityGroup) {
        double res = estimateConfidenceLevel(answerWorkersIndex, majorityGroup, workerConfidences, optionNumber);
        return res;
    }

    @Override
    public double estimateFreeTextAnswerConfidence(Multimap<String, String> workerAnswersIndex,
                                                   Map<String, Double> workerConfidences,
                                                   Collection<String> majorityGroup) {
        // Passing 0 options marks free text: no correction coefficient is applied, and the case
        // where no group is correct is always part of the denominator.
        double res = estimateConfidenceLevel(workerAnswersIndex, majorityGroup, workerConfidences, 0);
        return res;
    }

    /**
     * Every worker in the partition needs an entry in workerConfidences, since each confidence is
     * unboxed. Example (free text): groups A={w1 0.8, w2 0.7} and B={w3 0.6}, majority A. A
     * correct: 0.8·0.7·0.4 = 0.224; B correct: 0.2·0.3·0.6 = 0.036; none correct: 0.2·0.3·0.4 =
     * 0.024. Result: 0.224/0.284 = 0.7887.
     */
    private double estimateConfidenceLevel(Multimap<String, String> answerPartition,
                                           Collection<String> majorityGroup,
                                           Map<String, Double> workerConfidences, int optionNumber) {
        List<Collection<String>> workerPartition = extractSameAnswerWorkerGroups(answerPartition);
        // The majority group is matched to a partition group by set equality; if it equals none,
        // every worker counts as wrong in the numerator.
        BigDecimal checkedAnswerProbability = estimateIntersection(majorityGroup, workerPartition,
                workerConfidences, optionNumber);
        BigDecimal answerCombinationProbability = BigDecimal.ZERO;
        // each answer group in turn taken as the correct one
        for (Collection<String> correctAnswerGroup : workerPartition) {
            BigDecimal item = estimateIntersection(correctAnswerGroup, workerPartition,
                    workerConfidences, optionNumber);
            answerCombinationProbability = answerCombinationProbability.add(item);
        }
        // No group holding the correct answer is possible for free text, or when there are fewer
        // groups than options. When every option has a group, one of them must be correct, and the
        // empty-group term would get a zero coefficient anyway.
        if (optionNumber == 0 || workerPartition.size() != optionNumber) {
            BigDecimal item = estimateIntersection(Collections.emptySet(), workerPartition,
                    workerConfidences, optionNumber);
            answerCombinationProbability = answerCombinationProbability.add(item);
        }
        BigDecimal result;
        // The sum is zero when every term contains a zero factor, e.g. confidences of exactly 1 in
        // conflicting groups; the error is logged and 0 is returned instead of dividing.
        if (answerCombinationProbability.compareTo(BigDecimal.ZERO) > 0) {
            // 1 section intersection probability / sum of all intersection probabilities
            result = checkedAnswerProbability.divide(answerCombinationProbability, 4, RoundingMode.HALF_UP);
        } else {
            Object[] logParams = {answerPartition, workerConfidences, majorityGroup, optionNumber};
            logger.error("Incorrect confidence calculations for partition {}; workerConfidences {}; " +
                            "majorityGroup {}; options : {}", logParams);
            result = BigDecimal.ZERO;
        }
        return result.doubleValue();
    }

    /**
     * Each value collection holds the workers who gave one answer, so the list partitions the
     * workers by answer.
     */
    private List<Collection<String>> extractSameAnswerWorkerGroups(Multimap<String, String> answerPartition) {
        Map<String, Collection<String>> answerIndex = answerPartition.asMap();
        return new ArrayList<>(answerIndex.values());
    }

    /**
     * Probability of the outcome in which correctAnswerGroup is right: members of the group equal
     * to it contribute p, members of every other group contribute 1-p. An empty correctAnswerGroup
     * matches no group and gives the all-wrong product.
     */
    private BigDecimal estimateIntersection(Collection<String> correctAnswerGroup,
                                            List<Collection<String>> answerPartition,
                                            Map<String, Double> workerConfidences, int optionNumber) {
        Set<String> group = Sets.newHashSet(correctAnswerGroup);
        List<Set<String>> answerGroups = Lists.newArrayListWithCapacity(answerPartition.size());
        BigDecimal prob = BigDecimal.ONE;
        int workerNumber = 0;
        for (Collection<String> answerGroup : answerPartition) {
            Set<String> answerGroupSet = Sets.newHashSet(answerGroup);
            if (group.equals(answerGroupSet)) {
                for (String worker : answerGroupSet) {
                    double workerConfidence = workerConfidences.get(worker);
                    prob = prob.multiply(BigDecimal.valueOf(workerConfidence));
                }
            } else {
                for (String worker : answerGroupSet) {
                    double workerConfidence = workerConfidences.get(worker);
                    BigDecimal multiplier = BigDecimal.ONE.subtract(BigDecimal.valueOf(workerConfidence));
                    prob = prob.multiply(multiplier);
                }
            }
            answerGroups.add(answerGroupSet);
            workerNumber += answerGroup.size();
        }
        if (optionNumber != 0) {
            BigDecimal fixedOptionsCorrectionCoefficient =
                    adjustAnswerCombinationProbability(group, answerGroups, workerNumber, optionNumber);
            prob = prob.multiply(fixedOptionsCorrectionCoefficient);
        }
        return prob;
    }

    /**
     * Correction coefficient for a fixed number of options: counts the groups and answers that
     * differ from the checked group and passes them on to the coefficient calculation.
     *
     * @param groupToCheck  group for confidence calculation
     * @param answersGroups collection of all answers groups
     * @param workerNumber  number of workers in all groups
     * @param options       number of available options
     * @return combination probability coefficient
     */
    private BigDecimal adjustAnswerCombinationProbability(Set<String> groupToCheck,
                                                          List<Set<String>> answersGroups,
                                                          int workerNumber, int options) {
        // Starts with every group and worker counted as wrong, then removes the group equal to
        // groupToCheck; for the empty group nothing is removed.
        int wrongGroups = answersGroups.size();
        int wrongAnswers = workerNumber;
        for (Set<String> group : answersGroups) {
            if (group.equals(groupToCheck)) {
                wrongGroups--;
                wrongAnswers -= group.size();
            }
        }
        // Example, the no-correct-group case with 3 options, 2 groups and 3 workers: wrongGroups
        // 2, wrongAnswers 3, coefficient 2·1 / 2^3 = 0.25.
        BigDecimal satisfactoryCoefficient = getSatisfactoryCoefficient(options, wrongGroups, wrongAnswers);
        return satisfactoryCoefficient;
    }

    /**
     * Coefficient c = k/n where k = (options-1)!/(options-1-wrongGroups)! is the number of satisfactory
     * combinations and n = (options-1)^wrongAnswers is the number of all combinations of wrong answers.
     *
     * @param options      number of available options
     * @param wrongGroups  number of wrong groups of answers
     * @param wrongAnswers number of wrong answers
     * @return coefficient for current group
     */
    private BigDecimal getSatisfactoryCoefficient(int options, int wrongGroups, int wrongAnswers) {
        // Example: options 4, wrongGroups 2, wrongAnswers 3. Satisfactory = 3·2 = 6, all = 3^3 =
        // 27, c = 0.2222. The power is computed exactly, so large exponents do not overflow.
        BigDecimal allCombinations = BigDecimal.valueOf(options - 1).pow(wrongAnswers);
        // Counts the ordered ways to give each wrong group a distinct wrong option: options-1
        // choices for the first group, one fewer for each next. When wrongGroups reaches options,
        // a zero factor makes the coefficient 0.
        BigDecimal satisfactoryCombinations = BigDecimal.ONE;
        for (int i = 0; i < wrongGroups; i++) {
            satisfactoryCombinations = satisfactoryCombinations.multiply(BigDecimal.valueOf(options - 1 - i));
        }
        // Scale 500 keeps very small ratios, from large powers of options-1, from rounding to zero
        // before the final 4-decimal division in estimateConfidenceLevel.
        BigDecimal goodCombinations = satisfactoryCombinations.setScale(500);
        BigDecimal satisfactoryCoefficient = goodCombinations.divide(allCombinations,
                500, RoundingMode.HALF_UP);
        return satisfactoryCoefficient;
    }

}
