package com.zallero.requester.service.quicksearch.impl;

import com.zallero.model.enums.IndexedEntityEnum;

import java.io.Serializable;

/**
 * The item a search hit belongs to (the task of a hit, the campaign of a task): its type, view id and name.
 */
public class QuickSearchParentItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final IndexedEntityEnum type;

	/**
	 * A view id kept as a string, not a numeric key; all fields are final, so an item is fixed
	 * once built.
	 */
	private final String id;

	private final String name;

	public QuickSearchParentItem(IndexedEntityEnum type, String id, String name) {
		this.type = type;
		this.id = id;
		this.name = name;
	}

	public IndexedEntityEnum getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}
