/*
 * Maps any index onto the list cyclically after subtracting the offset, and returns the stored
 * items themselves on every pass.
 */
package com.zallero.requester.service.question.impl;

import com.zallero.model.HitSubmissionDataItem;
import com.zallero.requester.service.question.IHitItemProvider;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class CyclicListHitItemProvider implements IHitItemProvider {
	private List<HitSubmissionDataItem> items;
	private int offset;

	public CyclicListHitItemProvider(List<HitSubmissionDataItem> items) {
		this.items = items;
	}

	public CyclicListHitItemProvider(List<HitSubmissionDataItem> items, int offset) {
		this.items = items;
		this.offset = offset;
	}

	@Override
	public HitSubmissionDataItem getItemByIndex(int index) {
		// An index below the offset gives a negative remainder in Java, so get throws; an empty
		// list makes the modulo throw ArithmeticException.
		return items.get((index - offset) % items.size());
	}

	@Override
	public boolean isEmpty() {
		return CollectionUtils.isEmpty(items);
	}

}
