/*
 * Mutable holder for composite processing that sorts hit keys and item ids into groups: assign to
 * the same worker, assign to another worker, complete with a WorkerActivityDTO, rework, and rework
 * notification. Every field starts as an empty collection, so callers can add to it without null
 * checks. Getters return the live collection, so changes made through them show in this object,
 * while setters replace the collection outright.
 */
package com.zallero.objective.impl;

import com.zallero.requester.dto.WorkerActivityDTO;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CompositeProcessingHitMapping {

	private Set<String> hitsToAssignSameWorker = new HashSet<>();
	private Set<String> hitsToAssignOtherWorker = new HashSet<>();
	private Set<Long> itemIdsToAssignSameWorker = new HashSet<>();
	private Set<Long> itemIdsToAssignOtherWorker = new HashSet<>();
	/**
	 * Pairs each hit key with its WorkerActivityDTO; the map below does the same by item id.
	 */
	private Map<String,WorkerActivityDTO> hitsToComplete = new HashMap<>();
	private Map<Long,WorkerActivityDTO> itemIdsToComplete = new HashMap<>();

	/**
	 * The rework set and the notification set are independent, so a key may be in one without the
	 * other.
	 */
	private Set<String> hitsToRework = new HashSet<>();
	private Set<String> reworkNotifications = new HashSet<>();

	public Set<String> getHitsToAssignSameWorker() {
		return hitsToAssignSameWorker;
	}

	public void setHitsToAssignSameWorker(Set<String> hitsToAssignSameWorker) {
		this.hitsToAssignSameWorker = hitsToAssignSameWorker;
	}

	public Set<String> getHitsToAssignOtherWorker() {
		return hitsToAssignOtherWorker;
	}

	public void setHitsToAssignOtherWorker(Set<String> hitsToAssignOtherWorker) {
		this.hitsToAssignOtherWorker = hitsToAssignOtherWorker;
	}

	public Set<Long> getItemIdsToAssignSameWorker() {
		return itemIdsToAssignSameWorker;
	}

	public void setItemIdsToAssignSameWorker(Set<Long> itemIdsToAssignSameWorker) {
		this.itemIdsToAssignSameWorker = itemIdsToAssignSameWorker;
	}

	public Set<Long> getItemIdsToAssignOtherWorker() {
		return itemIdsToAssignOtherWorker;
	}

	public void setItemIdsToAssignOtherWorker(Set<Long> itemIdsToAssignOtherWorker) {
		this.itemIdsToAssignOtherWorker = itemIdsToAssignOtherWorker;
	}

	public Map<String,WorkerActivityDTO> getHitsToComplete() {
		return hitsToComplete;
	}

	public void setHitsToComplete(Map<String,WorkerActivityDTO> hitsToComplete) {
		this.hitsToComplete = hitsToComplete;
	}

	public Map<Long,WorkerActivityDTO> getItemIdsToComplete() {
		return itemIdsToComplete;
	}

	public void setItemIdsToComplete(Map<Long,WorkerActivityDTO> itemIdsToComplete) {
		this.itemIdsToComplete = itemIdsToComplete;
	}

	public Set<String> getHitsToRework() {
		return hitsToRework;
	}

	public void setHitsToRework(Set<String> hitsToRework) {
		this.hitsToRework = hitsToRework;
	}

	public Set<String> getReworkNotifications() {
		return reworkNotifications;
	}

	public void setReworkNotifications(Set<String> reworkNotifications) {
		this.reworkNotifications = reworkNotifications;
	}
}
