/*
 * Persistent question-and-answer pair with an order number, attached lazily to a question. It also
 * has a read flag that exists only in memory.
 */
package com.zallero.requester.model;

import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

/**
 * A question and answer shown with a task.
 */
@Entity
public class FAQItem implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Large object columns, so message texts are not limited to the length of a normal string
	 * column.
	 */
	@Lob
	private String replyMessage;

	@Lob
	private String message;

	/**
	 * Not persisted, so it is false on every freshly loaded item and is lost when the entity is
	 * reloaded.
	 */
	@Transient
	private boolean read;

	/**
	 * Lazy, so it is available only while the persistence context is open, or once it has been
	 * loaded.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private Question question;

	/**
	 * Primitive int that starts at 0 when unset.
	 */
	private int sequenceNumber;

	public FAQItem() {
	}

	/**
	 * Leaves question unset and sequenceNumber at 0.
	 */
	public FAQItem(String message, String replyMessage) {
		this.message = message;
		this.replyMessage = replyMessage;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getReplyMessage() {
		return replyMessage;
	}

	public void setReplyMessage(String replyMessage) {
		this.replyMessage = replyMessage;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public Question getQuestion() {
		return question;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
