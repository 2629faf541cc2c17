/*
 * Serves items by position and wraps around the list once the index passes its end. Positions in
 * the first pass return the stored items themselves. Later positions return new copies that are
 * never marked gold and take line numbers from a counter, so each copy gets the next number and
 * repeated calls for one position give different numbers.
 */
package com.zallero.requester.service.question.impl;

import com.zallero.model.HitSubmissionDataItem;
import com.zallero.requester.service.question.IHitItemProvider;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class CloneRepeatedHitItemProvider implements IHitItemProvider {

	private List<HitSubmissionDataItem> items;
	private int offset;
	private int nextLineNo;

	public CloneRepeatedHitItemProvider(List<HitSubmissionDataItem> items, int nextLineNo) {
		this.items = items;
		this.nextLineNo = nextLineNo;
	}

	@Override
	public HitSubmissionDataItem getItemByIndex(int index) {
		if (index - offset < 0)
			throw new IllegalArgumentException("index - offset < 0. index='" + index + "', offset='" + offset + "'");
		// Example: with three items, index 4 reads items[1] and, being past the first pass,
		// returns a copy of it; an empty list makes the modulo throw ArithmeticException.
		HitSubmissionDataItem listItem = items.get((index - offset) % items.size());
		if (index - offset < items.size())
			return listItem;
		else
			return createCloneItem(listItem);
	}

	@Override
	public boolean isEmpty() {
		return CollectionUtils.isEmpty(items);
	}

	private HitSubmissionDataItem createCloneItem(HitSubmissionDataItem item) {
		HitSubmissionDataItem clone = new HitSubmissionDataItem();
		clone.setType(item.getType());
		clone.setJsonDataItemValues(item.getJsonDataItemValues());
		clone.setSandbox(item.getSandbox());
		clone.setLineNo(nextLineNo);
		nextLineNo++;
		clone.setRunId(item.getRunId());
		clone.setMarkedGold(false);
		clone.setRework(item.isRework());
		return clone;
	}

}
