/*
 * Persists a qualification defined on the platform: its description, answer key, group and type,
 * grant settings, test settings and soft-delete flag. Its registrations sit in
 * QualificationLicense rows that save and delete with it and are looked up by license id.
 * amazonHashCode hashes a fixed subset of fields so a change to any of them can be detected.
 * deleteSoftly and undoSoftDeletion only flip the deleted flag and never remove the row.
 */
package com.zallero.requester.model;

import com.zallero.account.model.License;
import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.model.enums.QualificationGroupTypeEnum;
import com.zallero.requester.model.enums.QualificationTypeEnum;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A qualification defined on the platform and registered on the crowd marketplaces.
 */
@Entity
public class CustomQualification extends Qualification implements XmlExportImportObject, SoftDeletable {

	private static final long serialVersionUID = 1L;

	@Lob
	private String description;

	private boolean internal;

	private String answerKey;

	/**
	 * Stored by constant name, like type below, so renaming a constant breaks saved rows.
	 */
	@Enumerated(EnumType.STRING)
	private QualificationGroupTypeEnum groupType;

	@Enumerated(EnumType.STRING)
	private QualificationTypeEnum type;

	/**
	 * CascadeType.ALL means persisting, merging or removing this qualification does the same to
	 * its license rows. Each row must also have its qualification field set, because that field
	 * owns the relation.
	 */
	@OneToMany(mappedBy = "qualification", cascade = CascadeType.ALL)
	private List<QualificationLicense> qualificationLicenses = new ArrayList<>();

	/**
	 * Boxed Boolean, so null stands apart from false. Objects.hash in amazonHashCode treats the
	 * two as different values.
	 */
	private Boolean autoGranted;

	private Integer autoGrantedScore;

	private boolean accuracyBased;

	private boolean active;

	private Integer threshold;

	/**
	 * Lazy, so reading the data store outside an open persistence context can fail.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private ExternalDataStore testDataStore;

	@Temporal(TemporalType.TIMESTAMP)
	private Date lastUpdateDate;

	private int testDurationInSeconds;

	private long retryDelayInSeconds;

	/**
	 * Flipped by deleteSoftly and undoSoftDeletion; setDeleted sets it directly with the same
	 * effect.
	 */
	private boolean deleted;

	@Override
	public boolean isCustom() {
		// Always true for this subclass, so callers can tell it apart from other Qualification
		// types without instanceof.
		return true;
	}

	@Override
	public QualificationLicense getQualificationLicense(License license) {
		// Compares license ids, not license objects. A null license, or rows with no license,
		// match nothing, and the first match wins if duplicates exist.
		for (QualificationLicense qualificationLicense : qualificationLicenses) {
			if (qualificationLicense.getLicense() != null && license != null
					&& Objects.equals(qualificationLicense.getLicense().getId(), license.getId())) {
				return qualificationLicense;
			}
		}
		return null;
	}

	/**
	 * Hash of the fields the crowd marketplace keeps for the qualification type; a change means the
	 * type must be updated there.
	 */
	public int amazonHashCode() {
		// Covers name, description, active, autoGranted, autoGrantedScore, test duration, retry
		// delay and answer key. Changes to threshold, type, group, accuracyBased or internal leave
		// it unchanged. Objects.hash accepts null fields.
		return Objects.hash(getName(), description, active, autoGranted, autoGrantedScore, testDurationInSeconds,
				retryDelayInSeconds, answerKey);
	}

	@Override
	public void deleteSoftly() {
		// Only the flag changes; nothing is removed and the licenses are untouched.
		this.deleted = true;
	}

	@Override
	public void undoSoftDeletion() {
		this.deleted = false;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isInternal() {
		return internal;
	}

	public void setInternal(boolean internal) {
		this.internal = internal;
	}

	public String getAnswerKey() {
		return answerKey;
	}

	public void setAnswerKey(String answerKey) {
		this.answerKey = answerKey;
	}

	public QualificationGroupTypeEnum getGroupType() {
		return groupType;
	}

	public void setGroupType(QualificationGroupTypeEnum groupType) {
		this.groupType = groupType;
	}

	public QualificationTypeEnum getType() {
		return type;
	}

	public void setType(QualificationTypeEnum type) {
		this.type = type;
	}

	/**
	 * Not packaged: an imported qualification takes the registrations of its stored match or
	 * is registered anew.
	 */
	@XmlTransient
	public List<QualificationLicense> getQualificationLicenses() {
		return qualificationLicenses;
	}

	public void setQualificationLicenses(List<QualificationLicense> qualificationLicenses) {
		this.qualificationLicenses = qualificationLicenses;
	}

	public Boolean getAutoGranted() {
		return autoGranted;
	}

	public void setAutoGranted(Boolean autoGranted) {
		this.autoGranted = autoGranted;
	}

	public Integer getAutoGrantedScore() {
		return autoGrantedScore;
	}

	public void setAutoGrantedScore(Integer autoGrantedScore) {
		this.autoGrantedScore = autoGrantedScore;
	}

	public boolean isAccuracyBased() {
		return accuracyBased;
	}

	public void setAccuracyBased(boolean accuracyBased) {
		this.accuracyBased = accuracyBased;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Integer getThreshold() {
		return threshold;
	}

	public void setThreshold(Integer threshold) {
		this.threshold = threshold;
	}

	public ExternalDataStore getTestDataStore() {
		return testDataStore;
	}

	public void setTestDataStore(ExternalDataStore testDataStore) {
		this.testDataStore = testDataStore;
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public int getTestDurationInSeconds() {
		return testDurationInSeconds;
	}

	public void setTestDurationInSeconds(int testDurationInSeconds) {
		this.testDurationInSeconds = testDurationInSeconds;
	}

	public long getRetryDelayInSeconds() {
		return retryDelayInSeconds;
	}

	public void setRetryDelayInSeconds(long retryDelayInSeconds) {
		this.retryDelayInSeconds = retryDelayInSeconds;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
}
