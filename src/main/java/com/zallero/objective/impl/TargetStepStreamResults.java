/*
 * Mutable accumulator for one target step: the source item ids plus the submission data items
 * created and updated for it. All three collections are HashSets created empty, so duplicates are
 * dropped according to each element's equals. The getters return the live sets, and the two id
 * helpers project the updated items to their hit ids and item ids.
 */
package com.zallero.objective.impl;

import com.zallero.model.HitSubmissionDataItem;
import com.zallero.requester.model.Run;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class TargetStepStreamResults {
	private Run targetStep;
	private Set<Long> originalItemIds;
	private Set<HitSubmissionDataItem> createdItems;	
	private Set<HitSubmissionDataItem> updatedItems;
	
	public TargetStepStreamResults() {
		originalItemIds = new HashSet<>();
		createdItems = new HashSet<>();
		updatedItems = new HashSet<>();
	}
	
	public Run getTargetStep() {
		return targetStep;
	}

	public void setTargetStep(Run targetStep) {
		this.targetStep = targetStep;
	}

	public void addOriginalItemIds(Collection<Long> originalItemIds) {
		this.originalItemIds.addAll(originalItemIds);
	}
	
	public void addCreatedItem(HitSubmissionDataItem createdItem) {
		this.createdItems.add(createdItem);
	}
	
	public void addUpdatedItem(HitSubmissionDataItem updatedItem) {
		this.updatedItems.add(updatedItem);
	}	
	
	public void addCreatedItems(Collection<HitSubmissionDataItem> createdItems) {
		this.createdItems.addAll(createdItems);
	}

	public void addUpdatedItems(Collection<HitSubmissionDataItem> updatedItems) {
		this.updatedItems.addAll(updatedItems);
	}

	public Set<Long> getOriginalItemIds() {
		return originalItemIds;
	}

	public Set<HitSubmissionDataItem> getCreatedItems() {
		return createdItems;
	}

	public Set<HitSubmissionDataItem> getUpdatedItems() {
		return updatedItems;
	}	
	
	public Set<Long> getUpdatedAwsHitIds(){
		return getUpdatedItems().stream().map(HitSubmissionDataItem::getHitId).collect(Collectors.toSet());
	}

	public Set<Long> getUpdatedItemsIds(){
		return getUpdatedItems().stream().map(HitSubmissionDataItem::getId).collect(Collectors.toSet());
	}

	/**
	 * targetStep must be set before this is called, since its uuid is read.
	 */
	@Override
	public String toString() {
		return "TargetStepStreamResults [targetStep=" + targetStep.getUuid() + ", originalItemIds=" + originalItemIds
				+ "]";
	}
}
