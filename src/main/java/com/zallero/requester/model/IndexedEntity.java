package com.zallero.requester.model;

import com.zallero.model.enums.IndexedEntityEnum;

/**
 * An entity found by the quick search.
 */
public interface IndexedEntity {

	String getIndexedItemTitle();

	String getIndexedItemDescription();

	String getViewIdParamValue();

	/**
	 * Position of the entity's kind in the search result order, or null for an unknown kind.
	 */
	default Integer getTypeOrderValue() {
		IndexedEntityEnum type = IndexedEntityEnum.getByIndexedEntity(this);
		// The order follows the declaration order of IndexedEntityEnum, so reordering its
		// constants reorders results.
		return type == null ? null : type.ordinal();
	}
}
