/*
 * JPA entity recording that an item of a given type was shown to a worker, identified by its
 * native worker id string. It also holds the ids of the related object and question. Those ids are
 * plain Long columns rather than mapped relations, so nothing is loaded through them.
 */
package com.zallero.requester.model;

import com.zallero.requester.model.enums.WorkerDisplayedItemType;
import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * An item shown to a worker.
 */
@Entity
public class WorkerDisplayedItem implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Stored by constant name; renaming a WorkerDisplayedItemType constant breaks saved rows.
	 */
	@Enumerated(EnumType.STRING)
	private WorkerDisplayedItemType itemType;

	private String nativeWorkerId;

	private Long objectId;

	/**
	 * Nullable; no relation to a Question entity is mapped here.
	 */
	private Long questionId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public WorkerDisplayedItemType getItemType() {
		return itemType;
	}

	public void setItemType(WorkerDisplayedItemType itemType) {
		this.itemType = itemType;
	}

	public String getNativeWorkerId() {
		return nativeWorkerId;
	}

	public void setNativeWorkerId(String nativeWorkerId) {
		this.nativeWorkerId = nativeWorkerId;
	}

	public Long getObjectId() {
		return objectId;
	}

	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}

	public Long getQuestionId() {
		return questionId;
	}

	public void setQuestionId(Long questionId) {
		this.questionId = questionId;
	}
}
