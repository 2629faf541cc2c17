/*
 * Decides whether two answers made of repeated groups of fields agree, and counts right and wrong
 * fields for the group. Each value is JSON that maps an answer code to a list of blocks, where
 * each block maps field codes to values. createAnswerCounter parses both sides and drops excluded
 * fields. compareBlockLists then pairs blocks greedily, best overlap first, through compareBlocks,
 * which picks a comparator for each field. Per-tab results build up in the shared statistics
 * field, so it must be saved and restored around nested comparisons. initialize must run before
 * fields typed as multivalue are compared.
 */
package com.zallero.objective.model.comparator;

import com.zallero.objective.IAnswerComparator;
import com.zallero.objective.IAnswerCounter;
import com.zallero.objective.IAnswerCounterAware;
import com.zallero.objective.impl.AnswerCounter;
import com.zallero.objective.impl.RuleUtils;
import com.zallero.objective.model.AnswerCompareStatistics;
import com.zallero.objective.model.AnswerCompareStatistics.SizeOf;
import com.zallero.objective.model.AnswerCompareStatisticsTab;
import com.zallero.objective.model.BaseAnswerComparator;
import com.zallero.objective.model.StringComparator;
import com.zallero.requester.model.enums.AnswerValueType;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CorrelatedMultivalueComparator extends BaseAnswerComparator implements IAnswerComparator, IAnswerCounterAware {

    private static final IAnswerComparator DEFAULT_FIELD_COMPARATOR = new StringComparator();
    /**
     * Key written into every block to hold its position in its own list; it is skipped when
     * counting or comparing fields and stripped from each tab before the tab is stored.
     */
    public static final String SYS_TAB_NUMBER = "_sys_tab_number";
    private static final Logger logger = LoggerFactory.getLogger(CorrelatedMultivalueComparator.class);
    /**
     * Runtime class only, since the generic arguments are erased, so Gson builds plain
     * LinkedTreeMap and default nested types for the parsed JSON.
     */
    private static final Class<? extends LinkedTreeMap> VALUE_TYPE = new LinkedTreeMap<String, List<LinkedTreeMap<?, ?>>>().getClass();

    /**
     * Explicit comparators by field code. getAnswerAsString may also register this comparator here
     * for fields whose values are nested objects or lists.
     */
    private Map<String, IAnswerComparator> singleFieldComparators = new HashMap<>();

    private IAnswerComparator multivalueComparator;
    private Map<String, Object> properties;

    /**
     * A field code listed here is removed from blocks before comparison.
     */
    private Set<String> excludedFields = new HashSet<>();
    /**
     * Fields matching these regexes stay in the blocks but are not counted by getActualSize. They
     * are removed outright only if they also match an answer-stats pattern.
     */
    private Set<String> exclusionAccuracyPatterns = new HashSet<>();
    private Set<String> exclusionAnswerStatsPatterns = new HashSet<>();

    /**
     * Statistics of the comparison in progress, replaced on each createAnswerCounter call and read
     * while tabs are added.
     */
    private AnswerCompareStatistics statistics;

    @Override
    public void initialize(Map<String, Object> properties) {
        this.properties = properties;

        // Falls back to "|" when the property is absent, for splitting values of fields typed as
        // multivalue.
        Object delimiter = properties.get("MULTY_ANSWER_DELIMITER");
        if (delimiter == null) {
            delimiter = "|";
        }
        multivalueComparator = new MultivalueComparator(delimiter.toString());
    }

    @Override
    public int compare(String inputFormFieldName, String value1, String value2) {
        IAnswerCounter counter = createAnswerCounter(inputFormFieldName, value1, value2);

        // Any right-answer count is ignored: 0 means no wrong fields at all, and -1 means at least
        // one wrong field.
        boolean isWrongAnswersEmpty = counter.getWrongAnswers() == 0;
        return isWrongAnswersEmpty ? 0 : -1;
    }

    @Override
    public IAnswerCounter createAnswerCounter(String inputFormFieldName, String value1, String value2) {
        String answerCode = AnswerUtils.extractAnswerCode(inputFormFieldName);

        // A fresh group statistics object is created per call, which is why compareBlocks must
        // restore the outer one after a nested call.
        statistics = new AnswerCompareStatistics(answerCode);
        statistics.setGroup(true);

        IAnswerCounter counter = compareBlockLists(getBlocksMap(value1, answerCode), getBlocksMap(value2, answerCode));

        boolean isWrongAnswersEmpty = counter.getWrongAnswers() == 0;
        statistics.setResult(isWrongAnswersEmpty);

        super.putCompareStatistics(answerCode, statistics);

        return counter;

    }

    /**
     * Returns the block list stored under answerCode, with exclusions removed. Blank input gives
     * an empty list.
     */
    private List<LinkedTreeMap<String, Object>> getBlocksMap(String value, String answerCode) {
        if (StringUtils.isNotBlank(value)) {
            try {
                JsonReader reader = new JsonReader(new StringReader(value));
                // Lenient mode lets the reader accept loosely formed JSON instead of failing.
                reader.setLenient(true);
                LinkedTreeMap<String, List<LinkedTreeMap<String, Object>>> answersByCode = GsonUtils.GSON.fromJson(reader, VALUE_TYPE);
                List<LinkedTreeMap<String, Object>> blocks = answersByCode.get(answerCode);

                removeExcludedFieldsAndPatterns(blocks);
                return blocks;
            } catch (Exception e) {
                logger.error("Failed to parse JSON collection.", e);
                return Collections.emptyList();
            }
        }
        return Collections.emptyList();
    }

    private void removeExcludedFieldsAndPatterns(List<LinkedTreeMap<String, Object>> blocks) {
        Iterator<LinkedTreeMap<String, Object>> iterator = blocks.iterator();
        while (iterator.hasNext()) {
            LinkedTreeMap<String, Object> map = iterator.next();

            // remove field from block if field or field pattern is in exclude list
            Iterator<Entry<String, Object>> entryIterator = map.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Entry<String, Object> entry = entryIterator.next();
                String answerCode = entry.getKey();

                // With IECorrelatedComparator, "phone_tagged" matches both pattern sets and is
                // removed, while "phone_reference" matches only the accuracy set and stays.
                if (excludedFields.contains(answerCode) || matchesExclusionPattern(answerCode)) {
                    entryIterator.remove();
                }
            }

            // A block left with no fields is dropped entirely, so it counts neither as a match nor
            // as an excess block.
            if (map.isEmpty()) {
                iterator.remove();
            }
        }

    }

    /**
     * Matches blocks across both lists and returns the total right and wrong field counts. Exact
     * pairs and best-overlap pairs are removed as they are found, and what is left is charged as
     * wrong.
     */
    private IAnswerCounter compareBlockLists(List<LinkedTreeMap<String, Object>> blocks1, List<LinkedTreeMap<String, Object>> blocks2) {
        // Tab numbers are assigned before the swap, so each number is the block's index in its
        // original list.
        addTabNumbersToBlocks(blocks1);
        addTabNumbersToBlocks(blocks2);

        int rightAnswers = 0;
        int wrongAnswers = 0;
        int goldItem = 1;
        int block1Index = 0;
        int block2Index = 0;

        // swapping blocks to ensure that the biggest block set will be in block1
        if (blocks1.size() < blocks2.size()) {
            List<LinkedTreeMap<String, Object>> tmp = blocks1;
            blocks1 = blocks2;
            blocks2 = tmp;
            // goldItem records which original side now sits in blocks1 (1 if not swapped, 2 if
            // swapped) and is passed on so statistics keep the original orientation.
            goldItem = 2;
        }

        // Indices of blocks not yet paired, kept so that excess blocks can still be given a tab
        // mapping later.
        List<Integer> block1TabNumber = new ArrayList<>(blocks1.size());
        for (Integer tabNumber = 0; tabNumber < blocks1.size(); tabNumber++) {
            block1TabNumber.add(tabNumber);
        }

        List<Integer> block2TabNumber = new ArrayList<>(blocks2.size());
        for (Integer tabNumber = 0; tabNumber < blocks2.size(); tabNumber++) {
            block2TabNumber.add(tabNumber);
        }

        // we iterate through both block lists and compare each block from first list with each block from second list
        while (!blocks2.isEmpty()) {
            int rightAnswersLocal = 0;
            LinkedTreeMap<String, Object> bestBlock1 = null;
            LinkedTreeMap<String, Object> bestBlock2 = null;
            AnswerCompareStatisticsTab bestTab = null;

            // The outer scan ends early once rightAnswersLocal is set to -1.
            for (Iterator<LinkedTreeMap<String, Object>> block1iterator = blocks1.iterator(); block1iterator.hasNext() && rightAnswersLocal != -1;) {
                LinkedTreeMap<String, Object> block1 = block1iterator.next();
                for (Iterator<LinkedTreeMap<String, Object>> block2iterator = blocks2.iterator(); block2iterator.hasNext();) {
                    LinkedTreeMap<String, Object> block2 = block2iterator.next();

                    // The index passed is a running counter of pairs tried, advanced on the side
                    // that was not swapped.
                    AnswerCompareStatisticsTab tab = compareBlocks(block1, block2, goldItem, goldItem == 1? block2Index: block1Index);
                    tab.setTabCompareMapping((Integer) block1.get(SYS_TAB_NUMBER), (Integer) block2.get(SYS_TAB_NUMBER), goldItem);

                    // An exact pair: every counted field of block1 is correct and both blocks have
                    // the same counted size. Extra excluded fields do not prevent a match.
                    if (tab.getCorrectAnswers(exclusionAccuracyPatterns) == getActualSize(block1) && getActualSize(block1) == getActualSize(block2)) {
                    /*
                     * if first block contains exactly the same set as second block we remove them from
                     * lists for further comparison
                     */

                        block1iterator.remove();
                        block2iterator.remove();

                        // if any of the given blocks had already been set as 'best' for previous pair and now
                        // it's found as the best again then further search has no sense
                        // final result is known, it's number of correct answers in pair above (rightAnswersLocal)
                        if (block1.equals(bestBlock1) || block2.equals(bestBlock2)) {
                            // -1 is neither above nor equal to 0, so after the scan the while loop
                            // simply starts a new round over the shrunken lists.
                            rightAnswersLocal = -1;
                        }

                        // if block sets are equal then we don't have wrong answers as number of answers for each
                        // question is less than 2 for pair of equal blocks by default
                        rightAnswers += tab.getCorrectAnswers(exclusionAccuracyPatterns);

                        if (statistics != null) {
                            addTab(tab);
                            Pair<Integer, Integer> tabMapping = tab.getTabCompareMapping();
                            // The Integer argument selects remove(Object), so the tab number is
                            // removed by value, not by position.
                            block1TabNumber.remove(goldItem == 1 ? tabMapping.getLeft(): tabMapping.getRight());
                            block2TabNumber.remove(goldItem == 1 ? tabMapping.getRight(): tabMapping.getLeft());
                        }
                        break;
                    }

                    // Only a strictly higher count replaces the best pair, so on ties the first
                    // pair scanned wins.
                    if (tab.getCorrectAnswers(exclusionAccuracyPatterns) > rightAnswersLocal) {
                        bestBlock1 = block1;
                        bestBlock2 = block2;
                        bestTab = tab;
                        rightAnswersLocal = tab.getCorrectAnswers(exclusionAccuracyPatterns);
                    }
                    block2Index++;
                }

                block1Index++;
            }

            // here can be following cases:
            // 1. block sets are unequal and we have found best correlated blocks, save number of correct answers for them
            // 2. there are unequal block sets and there are no common fields for elements from block1 and block2
            // 3. block1 doesn't have common correlated blocks in block2

            if (rightAnswersLocal > 0) { // Case 1
                blocks1.remove(bestBlock1);
                blocks2.remove(bestBlock2);

                if (statistics != null) {
                    block1TabNumber.remove(bestBlock1.get(SYS_TAB_NUMBER));
                    block2TabNumber.remove(bestBlock2.get(SYS_TAB_NUMBER));
                    addTab(bestTab);
                }

                rightAnswers += rightAnswersLocal;
                // Example: sizes 3 and 2 with 2 correct fields give max(3,2)-2 = 1 wrong answer.
                wrongAnswers += Math.max(getActualSize(bestBlock1), getActualSize(bestBlock2)) - rightAnswersLocal;
            }  else if (rightAnswersLocal == 0) { // Cases 2 or 3
                break;
            }
        }

        // Adding all additional (excess) blocks to error statistics.
        // If we have pairs that have no common fields we can't add them to error statistics, because in this case
        // we can't decide which fields should be compared to each other
        if (statistics != null) {
            // Since pairs are always removed one from each side, blocks1 stays at least as large
            // as blocks2. Each block of the larger remainder becomes a tab whose fields are all
            // marked wrong with SizeOf.LESS.
            List<LinkedTreeMap<String, Object>> excess = new ArrayList<>(blocks1.size() > blocks2.size() ? blocks1: blocks2);

            Iterator<Integer> block1TabNumberIterator = block1TabNumber.iterator();
            Iterator<Integer> block2TabNumberIterator = block2TabNumber.iterator();
            for (LinkedTreeMap<String, Object> item : excess) {
                AnswerCompareStatisticsTab tab = new AnswerCompareStatisticsTab(0);
                for (Entry<String, Object> entry : item.entrySet()) {
                    AnswerCompareStatistics aStat = new AnswerCompareStatistics(entry.getKey());
                    aStat.setResult(false);
                    aStat.setSizeOf(SizeOf.LESS);
                    tab.add(aStat);
                }

                // this is a test positions, where numbers of recognized elements are different
                // we could not map tabnumbers from both sets to each other, let's try to do someting smart and guess it
                // null value is always mapped to max element in array, because items are processed right before null

                Integer next1 = block1TabNumberIterator.next();
                // With no unmatched index left on the second side, the number of tabs recorded so
                // far is used as the second index.
                Integer next2 = block2TabNumberIterator.hasNext()? block2TabNumberIterator.next() : statistics.getTabs().size();

                int first = goldItem == 1? next1: next2;
                int second = goldItem == 1? next2: next1;

                tab.setTabCompareMapping(first, second);
                addTab(tab);
            }
        }

        // compare remains (blocks, where no common field(s) found)
        while (!blocks1.isEmpty()) {
            int size = getActualSize(blocks1.remove(0));

            if (!blocks2.isEmpty()) {
                size = Math.max(size, getActualSize(blocks2.remove(0)));
            }
            wrongAnswers += size;
        }

        return new AnswerCounter(rightAnswers, wrongAnswers);
    }

    /**
     * Counts fields that take part in accuracy: the tab-number key and fields matching an accuracy
     * exclusion pattern are left out.
     */
    private int getActualSize(LinkedTreeMap<String, Object> block) {
        int res = 0;
        for (String answerCode : block.keySet()) {
            if (SYS_TAB_NUMBER.equals(answerCode)) {
                continue;
            }
            boolean excluded = isAnswerExcludedFromAccuracyCalculation(answerCode);

            if (!excluded) {
                res++;
            }
        }

        return res;
    }

    /**
     * Same test as the first half of matchesExclusionPattern, but it stops at the first match.
     */
    private boolean isAnswerExcludedFromAccuracyCalculation(String answerCode) {
        boolean excluded = false;


        for (String pattern : exclusionAccuracyPatterns) {
            if (answerCode.matches(pattern)) {
                excluded = true;
                break;
            }
        }
        return excluded;
    }

    private void addTab(AnswerCompareStatisticsTab tab) {
        // The internal tab-number entry is removed before the tab reaches the shared statistics.
        tab.remove(SYS_TAB_NUMBER);
        statistics.addTab(tab);
    }

    private void addTabNumbersToBlocks(List<LinkedTreeMap<String, Object>> blocks) {
        int index = 0;
        for (LinkedTreeMap<String, Object> block : blocks) {
            // Overwrites any existing field with the same key in a block.
            block.put(SYS_TAB_NUMBER, (Integer) index);
            index++;
        }
    }

    /**
     * Compares two blocks field by field.
     *
     * @return statistics tab with the comparison result of every field
     */
    private AnswerCompareStatisticsTab compareBlocks(LinkedTreeMap<String, Object> block1, LinkedTreeMap<String, Object> block2, int goldItem, int index) {
        // Uses the block with more keys as the driver and flips the gold side when the two are
        // swapped, so recorded values still come from the same original side.
        int goldItemTmp = goldItem;
        // making block1 as the largest element
        if (block1.size() < block2.size()) {
            LinkedTreeMap<String, Object> tmp = block1;
            block1 = block2;
            block2 = tmp;
            goldItemTmp = goldItem == 1? 2: 1;
        }

        AnswerCompareStatisticsTab tab = new AnswerCompareStatisticsTab(index);
        // Only keys of the larger block are compared; a key present only in the smaller block gets
        // no entry, and its own value is read as null.
        for (String key : block1.keySet()) {
            if (SYS_TAB_NUMBER.equals(key)) {
                continue;
            }

            String value1 = getAnswerAsString(key, block1.get(key));
            String value2 = getAnswerAsString(key, block2.get(key));
            IAnswerComparator singleFieldComparator = getFieldComparator(key);

            AnswerCompareStatistics aStat = new AnswerCompareStatistics(key);
            // A nested comparison may be this comparator, whose createAnswerCounter replaces
            // statistics, so the outer object is put back afterwards.
            AnswerCompareStatistics outerStatistics = statistics;
            int result = singleFieldComparator.compare(key, value1, value2);
            statistics = outerStatistics;

            if (result == 0) {
                // The value stored is the one from the non-gold side.
                aStat.addCorrectAnswer(goldItemTmp == 1? value2: value1);
                aStat.setResult(true);
                aStat.setSizeOf(SizeOf.EQUAL);
            } else {
                aStat.addIncorrectAnswer(goldItemTmp == 1? value2: value1);
                aStat.setResult(false);
                // compareSizes is given 1 when the recorded value is present and 0 when it is
                // null, along with the gold side.
                aStat.compareSizes(goldItemTmp == 1? value2 != null? 1: 0: value1 != null? 1: 0, goldItemTmp);
            }

            tab.add(aStat);
        }

        return tab;
    }

    private IAnswerComparator getFieldComparator(String key) {
        Object answerValueType = properties != null ? properties.get(RuleUtils.getAnswerTypeMultivalueProperty(key)) : null;
        // Lookup order: an explicit comparator for the code, then multivalueComparator when the
        // field is typed as multivalue in properties, and StringComparator otherwise.
        if (singleFieldComparators.containsKey(key)) {
            return singleFieldComparators.get(key);
        }

        if (AnswerValueType.MULTIVALUE.equals(answerValueType)) {
            return multivalueComparator;
        }

        return DEFAULT_FIELD_COMPARATOR;
    }

    public Map<String, IAnswerComparator> getSingleFieldComparators() {
        return singleFieldComparators;
    }

    public void setSingleFieldComparators(Map<String, IAnswerComparator> singleFieldComparators) {
        this.singleFieldComparators = singleFieldComparators;
    }

    public void addSingleFieldComparator(String code, IAnswerComparator singleFieldComparator) {
        singleFieldComparators.put(code, singleFieldComparator);
    }

    public void addExcludedField(String code) {
        excludedFields.add(code);
    }

    public void addExclusionPattern(String pattern) {
        exclusionAccuracyPatterns.add(pattern);
    }

    public void addExclusionAnswerStatsPattern(String pattern) {
        exclusionAnswerStatsPatterns.add(pattern);
    }

    /**
     * True only when the code matches at least one accuracy pattern and also at least one
     * answer-stats pattern.
     */
    private boolean matchesExclusionPattern(String value) {
        boolean excludedFromAccuracyStats = false;

        for (String pattern : exclusionAccuracyPatterns) {
            if (value.matches(pattern)) {
                excludedFromAccuracyStats = true;
            }
        }

        if (!excludedFromAccuracyStats) {
            return false;
        }


        for (String pattern : exclusionAnswerStatsPatterns) {
            if (value.matches(pattern)) {
                return true;
            }
        }

        return false;
    }

    private String getAnswerAsString(String key, Object answer) {
        if (!(answer instanceof String || answer instanceof Number)) {
            if (answer == null) {
                return null;
            }

            // A nested value goes to a registered comparator as plain toString text, unless that
            // comparator is a CorrelatedMultivalueComparator.
            if (singleFieldComparators.get(key) != null && !(singleFieldComparators.get(key) instanceof CorrelatedMultivalueComparator)) {
                return answer.toString();
            }

            // Otherwise this comparator is registered for the key, and the value is wrapped as
            // {key: value} JSON so a nested compare call can parse it as its own block list.
            singleFieldComparators.put(key, this);
            LinkedTreeMap<String, Object> answerMap = new LinkedTreeMap<>();
            answerMap.put(key, answer);
            return GsonUtils.GSON.toJson(answerMap);
        } else {
            return answer.toString();
        }
    }

    public AnswerCompareStatistics getStatistics() {
        return statistics;
    }

    public void setStatistics(AnswerCompareStatistics statistics) {
        this.statistics = statistics;
    }
}
