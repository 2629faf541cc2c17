/*
 * Mixer registered as "percentageMixer" that adds gold items as a percentage of main rows, rounded
 * up and capped by additional rows unless gold may repeat, then packs main and gold together into
 * HITs of blockSize items. For blocks larger than one, main items are split evenly and the
 * remainder goes one each to the first HITs; gold items are split the same way, but their
 * remainder goes to the last HITs. For a block size of one, golds are spaced among mains so each
 * HIT holds a single item. A chunk is the usage at its end minus the usage before it.
 */
package com.zallero.requester.service.question.impl;

import com.zallero.requester.model.QuestionMixStrategy;
import com.zallero.requester.service.question.HitItemsChunk;
import com.zallero.requester.service.question.IHitItemMixer;
import com.google.common.math.IntMath;

import java.math.RoundingMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("percentageMixer")
public class GoldPercentageHitItemMixer implements IHitItemMixer {
	private static final Logger logger = LoggerFactory.getLogger(GoldPercentageHitItemMixer.class);

	@Override
	public HitItemsChunk getItemChunk(int startingHitIndex, int hitCount, QuestionMixStrategy mixStrategy) {
		int totalHitCount = calculateHitCount(mixStrategy);
		if (startingHitIndex >= totalHitCount) {
			logger.warn("Passed hitIndex {} exceeding total HIT count {}", startingHitIndex, totalHitCount);
			return new HitItemsChunk(0, 0, 0, 0);
		}
		hitCount = Math.min(hitCount, totalHitCount - startingHitIndex);

		int mainItemsTotal = mixStrategy.getMainRows();
		int goldItemsTotal = calculateGoldCount(mixStrategy);

		HitItemsChunk res;
		if (mixStrategy.getBlockSize() == 1 && goldItemsTotal > 0) {
			res = getChunkForBlockSizeOne(mainItemsTotal, goldItemsTotal, startingHitIndex, hitCount);
		} else {
			// Getting here means totalHitCount exceeds startingHitIndex, so it is at least one for
			// a non-negative index. Example: 10 mains at 20% gold give 2 golds, assuming enough
			// additional rows, and block 4 gives 3 HITs; per-HIT mains are 4,3,3 and golds 0,1,1,
			// so starting at 1 for 2 HITs yields (4,6,0,2).
			int mainItemsPerHit = mainItemsTotal / totalHitCount;
			int remainedMainItems = mainItemsTotal % totalHitCount;

			int goldItemsPerHit = goldItemsTotal / totalHitCount;
			int remainedGoldItems = goldItemsTotal % totalHitCount;

			// Index minus one asks for usage through the previous HIT; at the first HIT it is -1,
			// which counts as zero.
			int mainItemsUsedBeforeChunk = getMainItemsUsedByNthHit(startingHitIndex - 1, mainItemsPerHit, remainedMainItems);
			int goldItemsUsedBeforeChunk = getGoldItemsUsedByNthHit(startingHitIndex - 1, totalHitCount, goldItemsPerHit, remainedGoldItems);

			int mainItems = getMainItemsUsedByNthHit(startingHitIndex + hitCount - 1, mainItemsPerHit, remainedMainItems) - mainItemsUsedBeforeChunk;
			int goldItemsCount = getGoldItemsUsedByNthHit(startingHitIndex + hitCount - 1, totalHitCount, goldItemsPerHit, remainedGoldItems) - goldItemsUsedBeforeChunk;

			res = new HitItemsChunk(mainItemsUsedBeforeChunk, mainItems, goldItemsUsedBeforeChunk, goldItemsCount);
		}
		return res;
	}

	@Override
	public int calculateHitCount(QuestionMixStrategy qms) {
		int goldItems = calculateGoldCount(qms);
		return IntMath.divide((qms.getMainRows() + goldItems), qms.getBlockSize(), RoundingMode.UP);
	}

	private HitItemsChunk getChunkForBlockSizeOne(int mainItemsTotal, int goldItemsTotal, int startingHitIndex, int hitCount) {
		int mainItemsBeforeChunk = usedMainItemsByIndexForBlockSizeOne(mainItemsTotal, goldItemsTotal, startingHitIndex);
		int mainsItemsWithChunk = usedMainItemsByIndexForBlockSizeOne(mainItemsTotal, goldItemsTotal, startingHitIndex + hitCount);
		int goldItemsBeforeChunk = usedGoldItemCountByIndexForBlockSizeOne(mainItemsTotal, goldItemsTotal, startingHitIndex);
		int goldItemsWithChunk = usedGoldItemCountByIndexForBlockSizeOne(mainItemsTotal, goldItemsTotal, startingHitIndex + hitCount);

		int mainItems = mainsItemsWithChunk - mainItemsBeforeChunk;
		int goldItems = goldItemsWithChunk - goldItemsBeforeChunk;
		return new HitItemsChunk(mainItemsBeforeChunk, mainItems, goldItemsBeforeChunk, goldItems);
	}

	private int usedMainItemsByIndexForBlockSizeOne(int mainItemsTotal, int goldItemsTotal, int index) {
		if (index <= 0) {
			return 0;
		}
		// Each position before index holds either a gold or a main item, so the mains are whatever
		// is not gold.
		return index - usedGoldItemCountByIndexForBlockSizeOne(mainItemsTotal, goldItemsTotal, index);
	}

	private int usedGoldItemCountByIndexForBlockSizeOne(int mainItems, int goldItems, int index) {
		if (index <= 0) {
			return 0;
		}
		int res;
		// Groups end in one gold: the first mains%golds groups have mixedBlockSize items and the
		// rest have one fewer. Example: 7 mains and 3 golds give one group of 4, then groups of 3,
		// so index 10 counts 4/4=1 plus (10-4)/3=2, that is 3 golds.
		int mixedBlockSize = IntMath.divide(mainItems, goldItems, RoundingMode.UP) + 1;
		int blocksWithGreaterMainCount = mainItems % goldItems;
		if (blocksWithGreaterMainCount == 0) {
			res = Math.min(index / mixedBlockSize, goldItems);
		} else {
			res = Math.min(index, mixedBlockSize * blocksWithGreaterMainCount) / mixedBlockSize;
			if (index > blocksWithGreaterMainCount * mixedBlockSize) {
				res += (index - blocksWithGreaterMainCount * mixedBlockSize) / (mixedBlockSize - 1);
			}
		}
		return res;
	}

	private int calculateGoldCount(QuestionMixStrategy mixStrategy) {
		int mainItemsTotal = mixStrategy.getMainRows();
		int goldItemsTotal = 0;
		if (mixStrategy.getGoldPercentage() != null && mixStrategy.getGoldPercentage() > 0) {
			goldItemsTotal = IntMath.divide(mixStrategy.getGoldPercentage() * mainItemsTotal, 100, RoundingMode.UP);
			// if we have 1000 main items and 10% of gold, we need 100 gold rows
			int availableGolds = mixStrategy.getAdditionalRows();
			if (mixStrategy.isRepeated() && mixStrategy.getAdditionalRows() > 0) { //Gold data can be repeated
				// Repeatable gold with any rows lifts the cap, so only the percentage decides the
				// count.
				availableGolds = Integer.MAX_VALUE / 2;
			}			
			goldItemsTotal = Math.min(goldItemsTotal, availableGolds);
		}
		return goldItemsTotal;
	}

	private int getMainItemsUsedByNthHit(int hitIndex, int mainItemsPerHit, int remainedMainItems) {
		if (hitIndex < 0) {
			return 0;
		}
		return (hitIndex + 1) * mainItemsPerHit + +Math.min(hitIndex + 1, remainedMainItems);
	}

	private int getGoldItemsUsedByNthHit(int hitIndex, int hitCount, int goldItemsPerHit, int remainedGoldItems) {
		if (hitIndex < 0) {
			return 0;
		}		
		return (hitIndex + 1) * goldItemsPerHit + Math.max(0, (hitIndex + 1) - (hitCount - remainedGoldItems));
	}
}
