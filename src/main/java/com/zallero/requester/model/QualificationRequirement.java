/*
 * Persists one condition on a qualification score, made of a qualification, a comparator and an
 * integer value, and attached to a crowd or a question through lazy links. contentEqual compares
 * two requirements by these three values rather than by their database id, so a copied requirement
 * with a different id still counts as the same. The crowd and question getters are XmlTransient,
 * so XML binding through the getters leaves out these back links.
 */
package com.zallero.requester.model;

import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.requester.model.enums.AwsComparatorTypeEnum;
import java.io.Serializable;
import java.util.Objects;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A requirement on a qualification score a worker must meet.
 */
@Entity
public class QualificationRequirement implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Loaded with the requirement, so callers get the qualification's own class (a
	 * {@link CustomQualification} where it is one) rather than a proxy of the base class.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	private Qualification qualification;

	/**
	 * Backtick-quoted so the database accepts `value` as a column name even where it is a reserved
	 * word.
	 */
	@Column(name = "`value`")
	private Integer value;

	/**
	 * Stored as the constant's name, so renaming an enum constant leaves existing rows unreadable,
	 * while reordering the constants is harmless.
	 */
	@Enumerated(EnumType.STRING)
	private AwsComparatorTypeEnum comparatorType;

	@ManyToOne(fetch = FetchType.LAZY)
	private Crowd crowd;

	@ManyToOne(fetch = FetchType.LAZY)
	private Question question;

	/**
	 * The score a worker gets by answering the crowd agreement.
	 */
	public static final Integer AGREEMENT_ANSWER_SCORE = 100;

	/**
	 * Same qualification, comparator and value.
	 */
	public boolean contentEqual(QualificationRequirement other) {
		// A null argument never matches, even though this instance may itself have null fields.
		if (other == null) {
			return false;
		}
		// Compares qualification ids rather than the entities, so a proxy and a loaded instance of
		// the same qualification match; two requirements without a qualification match on this
		// part.
		Long qualificationId = qualification == null ? null : qualification.getId();
		Long otherQualificationId = other.getQualification() == null ? null : other.getQualification().getId();
		// For example, qualification id 7, comparator equal in both and values 90 and 90 give
		// true; values 90 and null give false, and a null value on both sides matches.
		return Objects.equals(qualificationId, otherQualificationId) && comparatorType == other.getComparatorType()
				&& Objects.equals(value, other.getValue());
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Qualification getQualification() {
		return qualification;
	}

	public void setQualification(Qualification qualification) {
		this.qualification = qualification;
	}

	public Integer getValue() {
		return value;
	}

	public void setValue(Integer value) {
		this.value = value;
	}

	public AwsComparatorTypeEnum getComparatorType() {
		return comparatorType;
	}

	public void setComparatorType(AwsComparatorTypeEnum comparatorType) {
		this.comparatorType = comparatorType;
	}

	@XmlTransient
	public Crowd getCrowd() {
		return crowd;
	}

	public void setCrowd(Crowd crowd) {
		this.crowd = crowd;
	}

	@XmlTransient
	public Question getQuestion() {
		return question;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}
}
