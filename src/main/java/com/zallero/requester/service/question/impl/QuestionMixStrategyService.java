/*
 * Builds question mix strategies from a run estimate or a campaign, and uses them to split main
 * and gold items into hits. Each strategy is served by one of two injected mixers, chosen by its
 * gold-ratio flag: the percentage mixer when it is set, otherwise the block mixer.
 * createHitItemDescriptors asks that mixer for per-hit main and gold counts, and turns them into
 * item indices. groupItemsByHit then resolves those indices through item providers and shuffles
 * each hit. mixItems and mixExactGoldQuantity chain these steps through groupItems, working on a
 * clone of the strategy whose row counts are taken from the list sizes.
 */
package com.zallero.requester.service.question.impl;

import com.zallero.model.HitSubmissionDataItem;
import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.QuestionMixStrategy;
import com.zallero.requester.model.enums.GoldType;
import com.zallero.requester.model.json.RunEstimatesModel;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.question.HitItemsChunk;
import com.zallero.requester.service.question.HitItemsDescriptor;
import com.zallero.requester.service.question.IHitItemMixer;
import com.zallero.requester.service.question.IHitItemProvider;
import com.zallero.requester.service.question.IQuestionMixStrategyService;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * IQuestionMixStrategyService implementation
 *
 */
@Service
public class QuestionMixStrategyService extends BaseService<QuestionMixStrategy, Long> implements IQuestionMixStrategyService {
    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(QuestionMixStrategyService.class);

    /**
     * Item mixer based on proportion value
     */
    @Autowired
    @Qualifier("percentageMixer")
    private IHitItemMixer goldPercentageMixer;

    /**
     * Item mixer based on quantity value
     */
    @Autowired
    @Qualifier("blockMixer")
    private IHitItemMixer goldBlockMixer;

    @Override
    public int calculateHitCount(QuestionMixStrategy qms) {
        // The mixer is picked from the strategy's gold-ratio flag, so the estimate follows the
        // same percentage or block rule that later builds the hits.
        IHitItemMixer mixer = getItemMixer(qms);

        int res = mixer.calculateHitCount(qms);
        logger.debug("Estimated hit quantity for {} is {}", qms, res);
        return res;
    }

    @Override
    public QuestionMixStrategy createFromRunEstimatesModel(RunEstimatesModel estimate, Question question) {
        QuestionMixStrategy qms = new QuestionMixStrategy();

        qms.setMainRows(estimate.getRecordsNumber());
        qms.setAdditionalRows(estimate.getGoldRecordsNumber());
        qms.setBlockSize(question.getBlockSize());

        // A BlockSize gold type keeps a fixed gold item size per block; any other gold type,
        // including null, falls to the percentage branch.
        if (estimate.getGoldType() == GoldType.BlockSize) {
            qms.setGoldItemSize(estimate.getGoldBlockSize());
            qms.setGoldRatio(false);
        } else {
            qms.setGoldPercentage(estimate.getGoldPercentage());
            qms.setGoldRatio(true);
        }

        return qms;
    }

    @Override
    public List<List<HitSubmissionDataItem>> mixItems(QuestionMixStrategy qms, List<HitSubmissionDataItem> mainItems,
                                                      List<HitSubmissionDataItem> goldItems) {
        // Row counts are set on the result of clone() instead of on qms, so the counts describe
        // the lists actually passed in.
        QuestionMixStrategy qmsClone = qms.clone();

        qmsClone.setMainRows(mainItems.size());
        qmsClone.setAdditionalRows(goldItems.size());

        return groupItems(qmsClone, mainItems, goldItems);
    }

    @Override
    public List<List<HitSubmissionDataItem>> mixExactGoldQuantity(QuestionMixStrategy qms, List<HitSubmissionDataItem> mainItems, List<HitSubmissionDataItem> goldItems) {
        QuestionMixStrategy qmsClone = qms.clone();
        qmsClone.setMainRows(mainItems.size());
        // Unlike createQuestionMixStrategy, which sets repeated to true, this path clears the flag
        // before grouping.
        qmsClone.setRepeated(false);
        qmsClone.setAdditionalRows(goldItems.size());

        // Only a percentage strategy has its gold percentage forced to 100; a block strategy keeps
        // its gold item size.
        if (qms.isGoldRatio()) {
            qmsClone.setGoldPercentage(100);
        }

        return groupItems(qmsClone, mainItems, goldItems);
    }

    @Override
    public List<List<HitSubmissionDataItem>> groupItemsByHit(List<HitItemsDescriptor> descriptors,
                                                             IHitItemProvider mainItemsProvider, IHitItemProvider goldItemsProvider) {
        // Produces one item list per descriptor, in descriptor order. Each list holds the main
        // items first and then the gold items, before being shuffled.
        List<List<HitSubmissionDataItem>> res = Lists.newArrayListWithCapacity(descriptors.size());
        for (HitItemsDescriptor descr : descriptors) {
            int hitRecords = descr.getMainItemsCount() + descr.getGoldItemsCount();
            List<HitSubmissionDataItem> hitItems = new ArrayList<>(hitRecords);

            for (int mainIndex : descr.getMainIndices()) {
                hitItems.add(mainItemsProvider.getItemByIndex(mainIndex));
            }
            for (int goldIndex : descr.getGoldIndices()) {
                hitItems.add(goldItemsProvider.getItemByIndex(goldIndex));
            }

            // Shuffling mixes the main and gold items within a hit, so a gold item's position does
            // not reveal what it is.
            Collections.shuffle(hitItems);
            res.add(hitItems);
        }

        return res;
    }

    @Override
    public List<HitItemsDescriptor> createHitItemDescriptors(QuestionMixStrategy qms, int first, int quantity) {
        IHitItemMixer mixer = getItemMixer(qms);
        // The caller's quantity is capped by the mixer's hit estimate; groupItems passes
        // Integer.MAX_VALUE, so there only the estimate limits it.
        int totalHits = Math.min(quantity, calculateHitCount(qms));
        List<HitItemsDescriptor> res = new ArrayList<>(totalHits);

        // This can return fewer than totalHits, because getHitDescriptors stops at the first hit
        // with no items.
        List<HitItemsDescriptor> descriptors = getHitDescriptors(first, totalHits, qms);
        for (int i = 0; i < descriptors.size(); i++) {
            HitItemsDescriptor descriptor = descriptors.get(i);

            // A chunk starting at hit 0 and spanning first + i hits gives the main and gold counts
            // used before this hit, and these become its starting indices. For example, if hits 0
            // and 1 hold 5 main items each, hit 2 gets main indices 10 onwards.
            HitItemsChunk chunk = mixer.getItemChunk(0, first + i, qms);
            for (int j = 0; j < descriptor.getMainItemsCount(); j++) {
                descriptor.getMainIndices().add(chunk.getMainItemsCount() + j);
            }

            for (int j = 0; j < descriptor.getGoldItemsCount(); j++) {
                descriptor.getGoldIndices().add(chunk.getGoldItemsCount() + j);
            }

            res.add(descriptor);
        }

        return res;
    }

    @Override
    public QuestionMixStrategy createQuestionMixStrategy(Campaign campaign) {
        Question question = campaign.getQuestion();
        QuestionMixStrategy mixStrategy = new QuestionMixStrategy();
        mixStrategy.setBlockSize(question.getBlockSize());
        // The campaign's gold bucket block size is read either as a percentage or as a gold item
        // size, depending on the campaign's gold type.
        boolean goldPercentage = campaign.getGoldType() == GoldType.Percentage;
        mixStrategy.setGoldRatio(goldPercentage);
        if (goldPercentage) {
            mixStrategy.setGoldPercentage(campaign.getGoldBucketBlockSize());
        } else {
            mixStrategy.setGoldItemSize(campaign.getGoldBucketBlockSize());
        }

        mixStrategy.setRepeated(true);
        return mixStrategy;
    }

    @Override
    protected IGenericRepository<QuestionMixStrategy, Long> getRepository() {
        return null;//No repository for Entity
    }

    // ---------------------- PRIVATE METHODS ----------------------

    private List<HitItemsDescriptor> getHitDescriptors(int startingHitIndex, int hitCount, QuestionMixStrategy qms) {
        IHitItemMixer mixer = getItemMixer(qms);

        List<HitItemsDescriptor> hitDescriptions = new ArrayList<>();
        for (int i = 0; i < hitCount; i++) {
            // Each iteration asks for a chunk of exactly one hit. The loop ends early when that
            // hit has no main items and no gold items.
            HitItemsChunk chunk = mixer.getItemChunk(startingHitIndex + i, 1, qms);
            if ((chunk.getGoldItemsCount() <= 0) && (chunk.getMainItemsCount() <= 0)) {
                break;
            }

            HitItemsDescriptor descr = new HitItemsDescriptor(chunk.getMainItemsCount(), chunk.getGoldItemsCount());
            hitDescriptions.add(descr);
        }

        return hitDescriptions;
    }

    private IHitItemMixer getItemMixer(QuestionMixStrategy qms) {
        IHitItemMixer mixer;
        if (qms.isGoldRatio()) {
            mixer = goldPercentageMixer;
        } else {
            mixer = goldBlockMixer;
        }
        return mixer;
    }

    private List<List<HitSubmissionDataItem>> groupItems(QuestionMixStrategy qmsClone,
                                                         List<HitSubmissionDataItem> mainItems, List<HitSubmissionDataItem> goldItems) {
        // Indices from the descriptors are resolved against these providers built over the two
        // given lists.
        IHitItemProvider mainProvider = new CyclicListHitItemProvider(mainItems);
        IHitItemProvider goldProvider = new CyclicListHitItemProvider(goldItems);

        // Hits are numbered from 0, covering the whole input rather than a page of it.
        List<HitItemsDescriptor> descriptors = createHitItemDescriptors(qmsClone, 0, Integer.MAX_VALUE);
        List<List<HitSubmissionDataItem>> hits = groupItemsByHit(descriptors, mainProvider, goldProvider);
        return hits;
    }


}
