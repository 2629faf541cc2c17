/*
 * Records, for one license and one custom qualification, the qualification type id registered in
 * each of two environments (sandbox and production) and a deleted flag for each. The boolean
 * `sandbox` argument on the accessors picks which id and flag are read or written. Setting a type
 * id clears the deleted flag of that environment, so registering again after a deletion makes the
 * qualification available again. isQualificationAvailable needs both a non-null id and a cleared
 * flag for the chosen environment.
 */
package com.zallero.requester.model;

import com.zallero.account.model.License;
import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * The registration of a custom qualification under a license, per environment.
 */
@Entity
public class QualificationLicense implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Each environment has its own type id, so a qualification can be registered in one
	 * environment and not the other; null means it is not registered there.
	 */
	private String productionQualificationTypeId;

	private String sandboxQualificationTypeId;

	/**
	 * Lazy, so reading the license or qualification of a detached instance may need an open
	 * persistence context.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private License license;

	@ManyToOne(fetch = FetchType.LAZY)
	private CustomQualification qualification;

	private boolean deletedFromProduction;

	private boolean deletedFromSandbox;

	public String getQualificationTypeId(boolean sandbox) {
		return sandbox ? sandboxQualificationTypeId : productionQualificationTypeId;
	}

	/**
	 * Passing a null id also clears the deleted flag, but the environment still counts as
	 * unavailable because isQualificationAvailable requires a non-null id.
	 */
	public void setQualificationTypeId(String qualificationTypeId, boolean sandbox) {
		if (sandbox) {
			this.sandboxQualificationTypeId = qualificationTypeId;
			this.deletedFromSandbox = false;
		} else {
			this.productionQualificationTypeId = qualificationTypeId;
			this.deletedFromProduction = false;
		}
	}

	public boolean isDeletedFromEnv(boolean sandbox) {
		return sandbox ? deletedFromSandbox : deletedFromProduction;
	}

	/**
	 * The qualification exists on the environment's marketplace and was not deleted there.
	 */
	public boolean isQualificationAvailable(boolean sandbox) {
		// For example, with sandbox id "Q1" and deletedFromSandbox false this returns true for
		// sandbox; with production id null it returns false for production whatever the flag says.
		return getQualificationTypeId(sandbox) != null && !isDeletedFromEnv(sandbox);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public License getLicense() {
		return license;
	}

	public void setLicense(License license) {
		this.license = license;
	}

	public CustomQualification getQualification() {
		return qualification;
	}

	public void setQualification(CustomQualification qualification) {
		this.qualification = qualification;
	}

	public boolean isDeletedFromProduction() {
		return deletedFromProduction;
	}

	public void setDeletedFromProduction(boolean deletedFromProduction) {
		this.deletedFromProduction = deletedFromProduction;
	}

	public boolean isDeletedFromSandbox() {
		return deletedFromSandbox;
	}

	public void setDeletedFromSandbox(boolean deletedFromSandbox) {
		this.deletedFromSandbox = deletedFromSandbox;
	}
}
