/*
 * JPA entity that groups qualifications and qualification requirements into one reusable preset.
 * When a question has a preset, Question.getActualQualificationRequirements prefers the preset's
 * requirements over the question's own, and clone makes an unsaved copy.
 */
package com.zallero.requester.model;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;

/**
 * A named set of qualification requirements.
 */
@Entity
public class QualificationPreset implements XmlExportImportObject, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Many-to-many with no cascade, so the qualifications are shared with other owners and are not
	 * saved with the preset.
	 */
	@ManyToMany
	private List<Qualification> qualifications = new ArrayList<>();

	/**
	 * Requirements are owned: cascade ALL saves and deletes them with the preset.
	 */
	@OneToMany(cascade = CascadeType.ALL)
	private List<QualificationRequirement> qualificationRequirements = new ArrayList<>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public List<Qualification> getQualifications() {
		return qualifications;
	}

	public void setQualifications(List<Qualification> qualifications) {
		this.qualifications = qualifications;
	}

	public List<QualificationRequirement> getQualificationRequirements() {
		return qualificationRequirements;
	}

	public void setQualificationRequirements(List<QualificationRequirement> qualificationRequirements) {
		this.qualificationRequirements = qualificationRequirements;
	}

	@Override
	public QualificationPreset clone() {
		QualificationPreset copy = new QualificationPreset();
		// The copy gets its own list that holds the same qualification objects.
		copy.qualifications = qualifications == null ? null : new ArrayList<>(qualifications);
		// Requirements are rebuilt from qualification, value and comparator type, so the copy
		// shares no requirement objects. A null list stays null.
		if (qualificationRequirements != null) {
			for (QualificationRequirement requirement : qualificationRequirements) {
				QualificationRequirement requirementCopy = new QualificationRequirement();
				requirementCopy.setQualification(requirement.getQualification());
				requirementCopy.setValue(requirement.getValue());
				requirementCopy.setComparatorType(requirement.getComparatorType());
				copy.qualificationRequirements.add(requirementCopy);
			}
		} else {
			copy.qualificationRequirements = null;
		}
		return copy;
	}
}
