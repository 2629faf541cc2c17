/*
 * Join entity that pairs one business rule with one question, with both links loaded lazily.
 * getQuestion is XmlTransient, so XML binding of a mapping through its getters carries the rule
 * but not the back link to the question.
 */
package com.zallero.requester.model;

import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A rule attached to a question.
 */
@Entity
public class QuestionRuleMap implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Lazy, so reading the rule of a detached mapping may need an open persistence context.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private BusinessRule businessRule;

	@ManyToOne(fetch = FetchType.LAZY)
	private Question question;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public BusinessRule getBusinessRule() {
		return businessRule;
	}

	public void setBusinessRule(BusinessRule businessRule) {
		this.businessRule = businessRule;
	}

	@XmlTransient
	public Question getQuestion() {
		return question;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}
}
