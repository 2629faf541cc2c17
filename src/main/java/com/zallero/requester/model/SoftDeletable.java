package com.zallero.requester.model;

/**
 * An entity that is marked deleted instead of being removed.
 */
public interface SoftDeletable {

	boolean isDeleted();

	/**
	 * Marks the entity deleted; the row stays.
	 */
	void deleteSoftly();

	void undoSoftDeletion();
}
