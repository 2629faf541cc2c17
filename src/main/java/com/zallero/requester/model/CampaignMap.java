/*
 * Persists one step of a composite campaign: the business rule and campaigns it points to, its
 * index, position, tags and flags, and its links to other steps. The links sit in two inverse
 * lists whose owning side is CompositeStepLink's fromStep and toStep fields. Steps sort by step
 * index, then database id, then uuid, and finally by identity hash, so steps not yet saved can
 * still be ordered. clone shares the referenced rule and campaigns but leaves the id unset and
 * both link lists new and empty.
 */
package com.zallero.requester.model;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.model.enums.StepPositionEnum;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

/**
 * A step of a composite campaign, with its rule and its links to the next steps.
 */
@Entity
public class CampaignMap implements XmlExportImportObject, Serializable, Comparable<CampaignMap>, Cloneable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Used by compareIds to order steps when either id is still null, as it is for a clone or a
	 * step not yet saved.
	 */
	private String uuid;

	@ManyToOne(fetch = FetchType.LAZY)
	private BusinessRule businessRule;

	/**
	 * Inverse side of CompositeStepLink.fromStep, so JPA stores a link from the link's own
	 * fromStep field and ignores changes made only to this list.
	 */
	@OneToMany(mappedBy = "fromStep")
	private List<CompositeStepLink> outcomeLinks = new ArrayList<>();

	@ManyToOne(fetch = FetchType.LAZY)
	private Campaign campaign;

	/**
	 * Nullable; compareTo places steps with no index after every indexed step.
	 */
	private Integer stepIndex;

	private String tags;

	/**
	 * Stored by constant name, so renaming a StepPositionEnum constant leaves stored rows that no
	 * longer load.
	 */
	@Enumerated(EnumType.STRING)
	private StepPositionEnum stepPosition;

	private String automatedCampaignUuid;

	@ManyToOne(fetch = FetchType.LAZY)
	private Campaign parent;

	private boolean streamed;

	/**
	 * Inverse side of CompositeStepLink.toStep; adding a link here alone does not persist it.
	 */
	@OneToMany(mappedBy = "toStep")
	private List<CompositeStepLink> incomeLinks = new ArrayList<>();

	private Integer blockSize;

	private boolean deleted;

	private boolean finalResultsStep;

	private boolean activateTracking;

	private boolean skipForSTPCalculation;

	/**
	 * Orders steps by step index; steps without index come last.
	 */
	@Override
	public int compareTo(CampaignMap other) {
		// Example: this index 2 and other null gives -1, so the indexed step comes first. This
		// null and other 2 gives 1. Both null falls through to compareIds.
		if (stepIndex == null || other.getStepIndex() == null) {
			return stepIndex == null ? (other.getStepIndex() == null ? compareIds(other) : 1) : -1;
		}
		int result = stepIndex.compareTo(other.getStepIndex());
		// Equal indexes fall back to the ids, so two distinct steps rarely compare as 0 and both
		// survive in a sorted set.
		return result != 0 ? result : compareIds(other);
	}

	private int compareIds(CampaignMap other) {
		// With either id missing, uuids decide when both are present. Otherwise the identity
		// hashes decide, which orders the same pair the same way only for the life of those
		// objects.
		if (id == null || other.getId() == null) {
			return uuid == null || other.getUuid() == null ? Integer.compare(System.identityHashCode(this), System.identityHashCode(other))
					: uuid.compareTo(other.getUuid());
		}
		return id.compareTo(other.getId());
	}

	/**
	 * The step streams its results on, or ends a branch of the workflow.
	 */
	public boolean isStreamedOrSubEnd() {
		// True for a streamed step at any position and for any SUBEND step, streamed or not.
		return streamed || stepPosition == StepPositionEnum.SUBEND;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public BusinessRule getBusinessRule() {
		return businessRule;
	}

	public void setBusinessRule(BusinessRule businessRule) {
		this.businessRule = businessRule;
	}

	public List<CompositeStepLink> getOutcomeLinks() {
		return outcomeLinks;
	}

	public void setOutcomeLinks(List<CompositeStepLink> outcomeLinks) {
		this.outcomeLinks = outcomeLinks;
	}

	public Campaign getCampaign() {
		return campaign;
	}

	public void setCampaign(Campaign campaign) {
		this.campaign = campaign;
	}

	public Integer getStepIndex() {
		return stepIndex;
	}

	public void setStepIndex(Integer stepIndex) {
		this.stepIndex = stepIndex;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public StepPositionEnum getStepPosition() {
		return stepPosition;
	}

	public void setStepPosition(StepPositionEnum stepPosition) {
		this.stepPosition = stepPosition;
	}

	public String getAutomatedCampaignUuid() {
		return automatedCampaignUuid;
	}

	public void setAutomatedCampaignUuid(String automatedCampaignUuid) {
		this.automatedCampaignUuid = automatedCampaignUuid;
	}

	public Campaign getParent() {
		return parent;
	}

	public void setParent(Campaign parent) {
		this.parent = parent;
	}

	public boolean isStreamed() {
		return streamed;
	}

	public void setStreamed(boolean streamed) {
		this.streamed = streamed;
	}

	public List<CompositeStepLink> getIncomeLinks() {
		return incomeLinks;
	}

	public void setIncomeLinks(List<CompositeStepLink> incomeLinks) {
		this.incomeLinks = incomeLinks;
	}

	public Integer getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(Integer blockSize) {
		this.blockSize = blockSize;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isFinalResultsStep() {
		return finalResultsStep;
	}

	public void setFinalResultsStep(boolean finalResultsStep) {
		this.finalResultsStep = finalResultsStep;
	}

	public boolean isActivateTracking() {
		return activateTracking;
	}

	public void setActivateTracking(boolean activateTracking) {
		this.activateTracking = activateTracking;
	}

	public boolean isSkipForSTPCalculation() {
		return skipForSTPCalculation;
	}

	public void setSkipForSTPCalculation(boolean skipForSTPCalculation) {
		this.skipForSTPCalculation = skipForSTPCalculation;
	}

	/**
	 * A new, unsaved step with the same uuid, parent, campaign, rule and settings; the links between
	 * steps are left out.
	 */
	@Override
	public CampaignMap clone() {
		// A new instance keeps id null and the link lists empty, so saving the copy inserts a new
		// row and the original's links stay where they were.
		CampaignMap copy = new CampaignMap();
		copy.uuid = uuid;
		copy.businessRule = businessRule;
		copy.campaign = campaign;
		copy.stepIndex = stepIndex;
		copy.tags = tags;
		copy.stepPosition = stepPosition;
		copy.automatedCampaignUuid = automatedCampaignUuid;
		copy.parent = parent;
		copy.streamed = streamed;
		copy.blockSize = blockSize;
		copy.deleted = deleted;
		copy.finalResultsStep = finalResultsStep;
		copy.activateTracking = activateTracking;
		copy.skipForSTPCalculation = skipForSTPCalculation;
		return copy;
	}
}
