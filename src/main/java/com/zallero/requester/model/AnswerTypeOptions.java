/*
 * JPA entity for one option row of an AnswerType, holding only a generated id and the link to its
 * type.
 */
package com.zallero.requester.model;

import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * An option of an answer type.
 */
@Entity
public class AnswerTypeOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Owning side of AnswerType.options; the database link is written from this field, so it must
	 * be set for the option to be linked.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private AnswerType answerType;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public AnswerType getAnswerType() {
		return answerType;
	}

	public void setAnswerType(AnswerType answerType) {
		this.answerType = answerType;
	}
}
