/*
 * Mixer registered as "blockMixer" that gives every HIT a fixed block of blockSize items,
 * goldItemSize of them gold and the rest main. The HIT count is main rows divided by main items
 * per HIT, rounded up. A chunk is found by working out, capped by the totals, how many items the
 * HITs before its end and before its start would use, then subtracting.
 */
package com.zallero.requester.service.question.impl;

import com.zallero.requester.model.QuestionMixStrategy;
import com.zallero.requester.service.question.HitItemsChunk;
import com.zallero.requester.service.question.IHitItemMixer;
import com.google.common.base.Preconditions;
import com.google.common.math.IntMath;

import java.math.RoundingMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("blockMixer")
public class GoldBlockHitItemMixer implements IHitItemMixer {

	private static final Logger logger = LoggerFactory.getLogger(GoldBlockHitItemMixer.class);

	@Override
	public HitItemsChunk getItemChunk(int startingHitIndex, int hitCount, QuestionMixStrategy qms) {
		Preconditions.checkArgument(qms.getBlockSize() > qms.getGoldItemSize(), "Block size must be greater than gold BS");
		int totalHitCount = calculateHitCount(qms);
		if (startingHitIndex >= totalHitCount) {
			logger.warn("Passed hitIndex {} exceeding total HIT count {}", startingHitIndex, totalHitCount);
			return new HitItemsChunk(0, 0, 0, 0);
		}
		// The gold requirement uses the whole run's HIT count, so it must be taken before
		// totalHitCount is narrowed to the chunk on the next line.
		int requiredGolds = totalHitCount * qms.getGoldItemSize();
		totalHitCount = Math.min(hitCount, totalHitCount - startingHitIndex);
		int golds;
		if (qms.isRepeated() && qms.getAdditionalRows() > 0) {
			golds = requiredGolds;
		} else {
			golds = Math.min(requiredGolds, qms.getAdditionalRows());
		}

		// Example: block 5, gold 1 and 10 main rows give 4 mains per HIT and 3 HITs; starting at 1
		// with hitCount 5 clamps to 2 HITs, so mains are min(10,12)-min(10,4)=6 from offset 4, and
		// with 2 non-repeated additional rows golds are min(2,3)-min(2,1)=1 from offset 1.
		int mainsWithChunk = getUsedItemsByIndex(startingHitIndex + totalHitCount, qms.getMainRows(), qms.getBlockSize() - qms.getGoldItemSize());
		int mainsWithoutChunk = getUsedItemsByIndex(startingHitIndex, qms.getMainRows(), qms.getBlockSize() - qms.getGoldItemSize());
		int usedMains = mainsWithChunk - mainsWithoutChunk;

		int goldsWithChunk = getUsedItemsByIndex(startingHitIndex + totalHitCount, golds, qms.getGoldItemSize());
		int goldsWithoutChunk = getUsedItemsByIndex(startingHitIndex, golds, qms.getGoldItemSize());
		int usedGolds = goldsWithChunk - goldsWithoutChunk;

		return new HitItemsChunk(mainsWithoutChunk, usedMains, goldsWithoutChunk, usedGolds);

	}

	@Override
	public int calculateHitCount(QuestionMixStrategy qms) {
		int hitCount = 0;
		int countMainRowsPerHit = qms.getBlockSize() - qms.getGoldItemSize();
		if (countMainRowsPerHit > 0) {
			hitCount = IntMath.divide(qms.getMainRows(), countMainRowsPerHit, RoundingMode.UP);
			boolean enoughGoldItems = hitCount * qms.getGoldItemSize() <= qms.getAdditionalRows() || qms.isRepeated();
			if (!enoughGoldItems) {
				logger.warn("There is not enough gold items to uniformly mix hits with {}", qms);
			}
		}
		return hitCount;
	}
	private int getUsedItemsByIndex(int hitIndex, int itemsTotal, int blockSize) {
		if (hitIndex < 0) {
			return 0;
		}
		return Math.min(itemsTotal, blockSize * (hitIndex));
	}

}
