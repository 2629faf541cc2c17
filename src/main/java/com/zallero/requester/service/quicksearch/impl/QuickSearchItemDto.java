/*
 * Holds one search hit for display: its title, description, type and view id are copied from an
 * indexed entity at construction, and a parent item can be attached afterwards.
 */
package com.zallero.requester.service.quicksearch.impl;

import com.zallero.model.enums.IndexedEntityEnum;
import com.zallero.requester.model.IndexedEntity;

import java.io.Serializable;

public class QuickSearchItemDto implements Serializable {

	private static final long serialVersionUID = -3510889172578953247L;

	private final String name;

	private final String description;

	private final IndexedEntityEnum type;

	private final String id;

	/**
	 * Only mutable field; it stays null unless the service resolves a parent for a TASK or AWS_HIT
	 * item.
	 */
	private QuickSearchParentItem parentItem;

	public QuickSearchItemDto(IndexedEntity entity) {
		this.name = entity.getIndexedItemTitle();
		// The service treats a null type as unsupported: it logs the item but still returns it,
		// without a parent.
		this.type = IndexedEntityEnum.getByIndexedEntity(entity);
		this.description = entity.getIndexedItemDescription();
		// The service uses this value as the UUID when it looks up the hit or run to find the
		// parent.
		this.id = entity.getViewIdParamValue();
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getId() {
		return id;
	}

	public IndexedEntityEnum getType() {
		return type;
	}

	public QuickSearchParentItem getParentItem() {
		return parentItem;
	}

	public void setParentItem(QuickSearchParentItem parentItem) {
		this.parentItem = parentItem;
	}

}
