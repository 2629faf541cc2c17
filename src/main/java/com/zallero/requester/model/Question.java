/*
 * JPA entity for a human task form, built on Chain and soft-deletable. It holds pricing,
 * templates, answers, instruction and FAQ items, qualification requirements, adjudication rules,
 * assignment limits and geolocation settings. The child collections mapped by question are linked
 * through each child's question field, so addAnswer and clone set that back reference. Requirement
 * lookups start from getActualQualificationRequirements, where a chosen preset replaces the
 * question's own requirements, and the crowd and type variants build on it. Crowd prices are kept
 * as JSON text and converted through CrowdPrices on each access.
 */
package com.zallero.requester.model;

import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.dorsadex.model.task.CrowdPrice;
import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.model.enums.EntityStatus;
import com.zallero.requester.model.enums.LimitAssignmentsApplyEnum;
import com.zallero.requester.model.enums.LimitAssignmentsMeasureEnum;
import com.zallero.requester.model.enums.Origination;
import com.zallero.requester.model.enums.QualificationTypeEnum;
import com.zallero.requester.model.enums.QuestionCategoryTypeEnum;
import com.zallero.requester.model.enums.TaskNotificationSchedule;
import com.zallero.requester.model.enums.TemplateTypeEnum;
import com.zallero.requester.model.usecase.WorkSetting;
import com.zallero.requester.util.AnswerUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import org.hibernate.Hibernate;

/**
 * The human task form of a campaign: answers, templates, instructions, qualification requirements and limits.
 */
@Entity
public class Question extends Chain implements XmlExportImportObject, SoftDeletable, Cloneable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Apart from clone, this text is read and written only through getCrowdPrices and
	 * setCrowdPrices, which convert it through CrowdPrices.
	 */
	@Lob
	private String crowdPricesJson;

	private Boolean moderationFlag;

	@ManyToOne(fetch = FetchType.LAZY)
	private Template crowdNotificationTemplate;

	private String accuracyBasedQualificationUuid;

	@ManyToOne(fetch = FetchType.LAZY)
	private BusinessRule priceRule;

	private String uniqueColumnName;

	@Enumerated(EnumType.STRING)
	private Origination origination;

	private Long templateId;

	/**
	 * deleteSoftly and undoSoftDeletion keep this in step with status, while setDeleted and
	 * setStatus each change only one of the two.
	 */
	private boolean deleted;

	private Long expiredTime;

	@Lob
	private String qualificationInstruction;

	/**
	 * mappedBy question means the FAQItem's question field owns the link, so an item added here
	 * must also point back to this question to be stored with it. Cascade ALL saves and deletes
	 * items with the question. The same holds for instructionItems and answers below.
	 */
	@OneToMany(mappedBy = "question", cascade = CascadeType.ALL)
	private List<FAQItem> faqItems = new ArrayList<>();

	@OneToMany(mappedBy = "question", cascade = CascadeType.ALL)
	private List<InstructionItem> instructionItems = new ArrayList<>();

	/**
	 * addAnswer sets the back reference; adding to this list directly does not.
	 */
	@OneToMany(mappedBy = "question", cascade = CascadeType.ALL)
	private List<Answer> answers = new ArrayList<>();

	private String keywords;

	private Boolean constQualifiedWorkers;

	private Integer numQualifiedWorkers;

	@ManyToOne(fetch = FetchType.LAZY)
	private QualificationRequirement qualificationTestTargetRequirement;

	private Integer qualificationTasks;

	private boolean moderation;

	private Integer limitNumberAssignments;

	@Enumerated(EnumType.STRING)
	private LimitAssignmentsApplyEnum limitNumberAssignmentsApply;

	@ManyToOne(fetch = FetchType.LAZY)
	private WorkSetting workSetting;

	@Enumerated(EnumType.STRING)
	private LimitAssignmentsMeasureEnum limitNumberAssignmentsMeasure;

	/**
	 * Mapped by the requirement's question field but with no cascade, so requirements are saved on
	 * their own. getActualQualificationRequirements ignores this set whenever a preset with a
	 * non-null requirement list is chosen.
	 */
	@OneToMany(mappedBy = "question")
	private Set<QualificationRequirement> qualificationRequirements = new HashSet<>();

	@ManyToOne(fetch = FetchType.LAZY)
	private QualificationPreset qualificationPreset;

	/**
	 * Rule maps are owned through cascade ALL, and getAdjudicationRule falls back to them when
	 * adjudicationRule is null.
	 */
	@OneToMany(mappedBy = "question", cascade = CascadeType.ALL)
	private Set<QuestionRuleMap> questionRuleMaps = new HashSet<>();

	private String uuid;

	@ManyToOne(fetch = FetchType.LAZY)
	private Template availabilityTemplate;

	/**
	 * An element collection stored in its own table; clone and getRestrictedCountriesForCrowd each
	 * copy it into a new set.
	 */
	@ElementCollection
	private Set<String> restrictedCountries = new HashSet<>();

	@ManyToOne(fetch = FetchType.LAZY)
	private BusinessRule adjudicationRule;

	@Column(columnDefinition = "LONGTEXT")
	private String availabilityExpression;

	@Column(columnDefinition = "LONGTEXT")
	private String jsonContent;

	@ManyToOne(fetch = FetchType.LAZY)
	private BusinessRule goldAdjudicationRule;

	@ManyToOne(fetch = FetchType.LAZY)
	private BusinessRule qualificationRule;

	private Long automaticallyProcessed;

	private Long maxAssignments;

	@ManyToOne(fetch = FetchType.LAZY)
	private Workforce workforce;

	@ManyToOne(fetch = FetchType.LAZY)
	private Template acceptTemplate;

	@ManyToOne(fetch = FetchType.LAZY)
	private Template rejectTemplate;

	private Long assignmentLimit;

	@Temporal(TemporalType.TIMESTAMP)
	private Date creationDate;

	/**
	 * Templates are linked many-to-many with PERSIST and MERGE cascades, so new templates are
	 * saved with the question, but deleting the question does not delete them. The set is a
	 * HashSet, so its iteration order is not fixed.
	 */
	@ManyToMany(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
	private Set<Template> templates = new HashSet<>();

	@ManyToOne(fetch = FetchType.LAZY)
	private Template notifyTemplate;

	private long assignmentDuration;

	private Integer blockSize;

	private Double averagePrice;

	private Double defaultPrice;

	private String title;

	@Column(columnDefinition = "LONGTEXT")
	private String description;

	@ManyToOne(fetch = FetchType.LAZY)
	private FieldSchema workSpacePreviewScheme;

	@Enumerated(EnumType.STRING)
	private TaskNotificationSchedule taskNotificationSchedule;

	private boolean dynamicTaskRenderingDisabled;

	/**
	 * Embedded, so its columns live in the question's table. It starts non-null for a new
	 * question.
	 */
	@Embedded
	private ChainVersion version = new ChainVersion();

	@Column(columnDefinition = "LONGTEXT")
	private String templateContent;

	private Long autoApprovalDelay;

	@Enumerated(EnumType.STRING)
	private QuestionCategoryTypeEnum categoryType;

	private long frameHeight;

	@Enumerated(EnumType.STRING)
	private EntityStatus status;

	private boolean qualificationTraining;

	private String currency;

	private String externalFormUrl;

	private boolean geolocationEnabled;

	private boolean useCommonHitCoordinates;

	private Double latitude;

	private Double longitude;

	private Integer radius;

	private String latitudeColumnName;

	private String longitudeColumnName;

	private String attrs;

	private int pendingAssignmentsLimit;

	private int recursiveThreshold;

	/**
	 * Linear search by id. A null id or a null item list gives null, and unsaved items whose id is
	 * null never match.
	 */
	public InstructionItem getInstructionItem(Long instructionItemId) {
		if (instructionItems != null && instructionItemId != null) {
			for (InstructionItem item : instructionItems) {
				if (instructionItemId.equals(item.getId())) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Sets the back reference before adding, so the answer is stored with this question. The
	 * answers list must be non-null, which fails after setAnswers(null) or after cloning a
	 * question whose list was null.
	 */
	public void addAnswer(Answer answer) {
		answer.setQuestion(this);
		answers.add(answer);
	}

	/**
	 * The requirements that apply to workers now: those of the preset when one is chosen, else the
	 * question's own.
	 */
	public Set<QualificationRequirement> getActualQualificationRequirements() {
		// A preset wins as soon as its requirement list is non-null, even when that list is empty,
		// in which case the result is empty and the question's own set is hidden. The preset's
		// list is copied into a new LinkedHashSet that keeps its order and drops equal duplicates.
		// The question's own set is returned itself, so changing that result changes the question.
		if (qualificationPreset != null && qualificationPreset.getQualificationRequirements() != null) {
			return new LinkedHashSet<>(qualificationPreset.getQualificationRequirements());
		}
		return qualificationRequirements;
	}

	@Override
	public void deleteSoftly() {
		// Both fields are set together, so a check on either one sees the deletion.
		this.deleted = true;
		this.status = EntityStatus.DELETED;
	}

	@Override
	public void undoSoftDeletion() {
		this.deleted = false;
		// Restoring always sets ACTIVE, whatever status the question had before it was deleted.
		this.status = EntityStatus.ACTIVE;
	}

	@Override
	public Set<Chain> getNestedChains() {
		// Templates are the only nested chains. A null set gives an empty set; otherwise a new set
		// is returned, so adding to or removing from the result does not change templates.
		return templates == null ? Collections.<Chain>emptySet() : new LinkedHashSet<Chain>(templates);
	}

	/**
	 * Returns the first answer in list order that has the type, or null when none does.
	 */
	public Answer getFirstAnswerByAnswerType(AnswerTypeEnum type) {
		for (Answer answer : answers) {
			if (answer.getType() == type) {
				return answer;
			}
		}
		return null;
	}

	public Template getTemplateByType(TemplateTypeEnum type) {
		// Because templates is a HashSet, the template returned when several share a type is not
		// fixed.
		for (Template template : templates) {
			if (template.getType() == type) {
				return template;
			}
		}
		return null;
	}

	public void removeTemplate(TemplateTypeEnum type) {
		// Removes every template of the type. It goes through the iterator because removing from
		// the set inside a for-each loop would throw ConcurrentModificationException.
		Iterator<Template> iterator = templates.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().getType() == type) {
				iterator.remove();
			}
		}
	}

	public Set<CrowdPrice> getCrowdPrices() {
		// Builds the result from crowdPricesJson on every call.
		return CrowdPrices.fromJson(crowdPricesJson);
	}

	/**
	 * Replaces the stored text as a whole, so any earlier prices are dropped.
	 */
	public void setCrowdPrices(Set<CrowdPrice> crowdPrices) {
		this.crowdPricesJson = CrowdPrices.toJson(crowdPrices);
	}

	/**
	 * Replaces all crowd prices with the single entry that CrowdPrices.single builds from the
	 * price.
	 */
	public void setCrowdPrices(double price) {
		setCrowdPrices(CrowdPrices.single(price));
	}

	/**
	 * Reads the prices from the JSON text again and searches them for the crowd.
	 */
	public CrowdPrice getCrowdPrice(Crowd crowd) {
		return CrowdPrices.find(getCrowdPrices(), crowd);
	}

	public Set<String> getRestrictedCountriesForCrowd(Crowd crowd) {
		// Returns a new set holding the question's restricted countries, or an immutable empty set
		// when the field is null.
		return restrictedCountries == null ? Collections.<String>emptySet() : new HashSet<>(restrictedCountries);
	}

	public Set<QualificationRequirement> getActualQualificationRequirementsForCrowd(Crowd crowd) {
		// A null type means no filtering by qualification type.
		return getActualQualificationRequirementsForCrowds(null, Collections.singletonList(crowd));
	}

	/**
	 * The question's actual requirements together with those of the crowds, of the given
	 * qualification type only when a type is given.
	 */
	public Set<QualificationRequirement> getActualQualificationRequirementsForCrowds(QualificationTypeEnum type, List<Crowd> crowds) {
		// Builds an ordered union: the question's actual requirements come first, then each
		// crowd's in list order, and equal requirements appear once. Null crowds and crowds
		// without requirements are skipped.
		Set<QualificationRequirement> all = new LinkedHashSet<>();
		if (getActualQualificationRequirements() != null) {
			all.addAll(getActualQualificationRequirements());
		}
		if (crowds != null) {
			for (Crowd crowd : crowds) {
				if (crowd != null && crowd.getQualificationRequirements() != null) {
					all.addAll(crowd.getQualificationRequirements());
				}
			}
		}
		if (type == null) {
			return all;
		}
		Set<QualificationRequirement> result = new LinkedHashSet<>();
		// Hibernate.unproxy replaces a lazy proxy with the real object, because a proxy's class is
		// not the CustomQualification subclass and instanceof would fail. Once a type is given,
		// requirements with no qualification or with a qualification that is not a
		// CustomQualification are dropped.
		for (QualificationRequirement requirement : all) {
			Object qualification = requirement.getQualification() == null ? null
					: Hibernate.unproxy(requirement.getQualification());
			if (qualification instanceof CustomQualification && ((CustomQualification) qualification).getType() == type) {
				result.add(requirement);
			}
		}
		return result;
	}

	/**
	 * The actual requirements on qualifications of the given type; with activeOnly, only those on
	 * active custom qualifications.
	 */
	public Set<QualificationRequirement> getActualQualificationRequirements(QualificationTypeEnum type, boolean activeOnly) {
		// Always returns a new set, unlike the no-argument overload. Only requirements on a
		// CustomQualification are kept, even when type is null; a null type accepts any type, and
		// activeOnly also requires isActive. Example: a type match on an inactive qualification is
		// kept when activeOnly is false and dropped when it is true.
		Set<QualificationRequirement> result = new LinkedHashSet<>();
		Set<QualificationRequirement> actual = getActualQualificationRequirements();
		if (actual != null) {
			for (QualificationRequirement requirement : actual) {
				// Unproxied for the same instanceof reason as in
				// getActualQualificationRequirementsForCrowds.
				Object qualification = requirement.getQualification() == null ? null
						: Hibernate.unproxy(requirement.getQualification());
				if (!(qualification instanceof CustomQualification)) {
					continue;
				}
				CustomQualification custom = (CustomQualification) qualification;
				if ((type == null || custom.getType() == type) && (!activeOnly || custom.isActive())) {
					result.add(requirement);
				}
			}
		}
		return result;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Boolean getModerationFlag() {
		return moderationFlag;
	}

	public void setModerationFlag(Boolean moderationFlag) {
		this.moderationFlag = moderationFlag;
	}

	public Template getCrowdNotificationTemplate() {
		return crowdNotificationTemplate;
	}

	public void setCrowdNotificationTemplate(Template crowdNotificationTemplate) {
		this.crowdNotificationTemplate = crowdNotificationTemplate;
	}

	public String getAccuracyBasedQualificationUuid() {
		return accuracyBasedQualificationUuid;
	}

	public void setAccuracyBasedQualificationUuid(String accuracyBasedQualificationUuid) {
		this.accuracyBasedQualificationUuid = accuracyBasedQualificationUuid;
	}

	public BusinessRule getPriceRule() {
		return priceRule;
	}

	public void setPriceRule(BusinessRule priceRule) {
		this.priceRule = priceRule;
	}

	public String getUniqueColumnName() {
		return uniqueColumnName;
	}

	public void setUniqueColumnName(String uniqueColumnName) {
		this.uniqueColumnName = uniqueColumnName;
	}

	public Origination getOrigination() {
		return origination;
	}

	public void setOrigination(Origination origination) {
		this.origination = origination;
	}

	public Long getTemplateId() {
		return templateId;
	}

	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public Long getExpiredTime() {
		return expiredTime;
	}

	public void setExpiredTime(Long expiredTime) {
		this.expiredTime = expiredTime;
	}

	public String getQualificationInstruction() {
		return qualificationInstruction;
	}

	public void setQualificationInstruction(String qualificationInstruction) {
		this.qualificationInstruction = qualificationInstruction;
	}

	public List<FAQItem> getFaqItems() {
		return faqItems;
	}

	public void setFaqItems(List<FAQItem> faqItems) {
		this.faqItems = faqItems;
	}

	public List<InstructionItem> getInstructionItems() {
		return instructionItems;
	}

	public void setInstructionItems(List<InstructionItem> instructionItems) {
		this.instructionItems = instructionItems;
	}

	/**
	 * Returns the live list; adding to it directly skips the back reference that addAnswer sets.
	 */
	public List<Answer> getAnswers() {
		return answers;
	}

	public void setAnswers(List<Answer> answers) {
		this.answers = answers;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public Boolean getConstQualifiedWorkers() {
		return constQualifiedWorkers;
	}

	public void setConstQualifiedWorkers(Boolean constQualifiedWorkers) {
		this.constQualifiedWorkers = constQualifiedWorkers;
	}

	public Integer getNumQualifiedWorkers() {
		return numQualifiedWorkers;
	}

	public void setNumQualifiedWorkers(Integer numQualifiedWorkers) {
		this.numQualifiedWorkers = numQualifiedWorkers;
	}

	public QualificationRequirement getQualificationTestTargetRequirement() {
		return qualificationTestTargetRequirement;
	}

	public void setQualificationTestTargetRequirement(QualificationRequirement qualificationTestTargetRequirement) {
		this.qualificationTestTargetRequirement = qualificationTestTargetRequirement;
	}

	public Integer getQualificationTasks() {
		return qualificationTasks;
	}

	public void setQualificationTasks(Integer qualificationTasks) {
		this.qualificationTasks = qualificationTasks;
	}

	public boolean isModeration() {
		return moderation;
	}

	public void setModeration(boolean moderation) {
		this.moderation = moderation;
	}

	/**
	 * @return the task form template of the question, or null
	 */
	public Template getHitTemplate() {
		return getTemplateByType(TemplateTypeEnum.TASK);
	}

	public Integer getLimitNumberAssignments() {
		return limitNumberAssignments;
	}

	public void setLimitNumberAssignments(Integer limitNumberAssignments) {
		this.limitNumberAssignments = limitNumberAssignments;
	}

	public LimitAssignmentsApplyEnum getLimitNumberAssignmentsApply() {
		return limitNumberAssignmentsApply;
	}

	public void setLimitNumberAssignmentsApply(LimitAssignmentsApplyEnum limitNumberAssignmentsApply) {
		this.limitNumberAssignmentsApply = limitNumberAssignmentsApply;
	}

	public WorkSetting getWorkSetting() {
		return workSetting;
	}

	public void setWorkSetting(WorkSetting workSetting) {
		this.workSetting = workSetting;
	}

	public LimitAssignmentsMeasureEnum getLimitNumberAssignmentsMeasure() {
		return limitNumberAssignmentsMeasure;
	}

	public void setLimitNumberAssignmentsMeasure(LimitAssignmentsMeasureEnum limitNumberAssignmentsMeasure) {
		this.limitNumberAssignmentsMeasure = limitNumberAssignmentsMeasure;
	}

	/**
	 * Returns the question's own requirements as a live set, whatever preset is chosen;
	 * getActualQualificationRequirements gives the ones that apply.
	 */
	public Set<QualificationRequirement> getQualificationRequirements() {
		return qualificationRequirements;
	}

	public void setQualificationRequirements(Set<QualificationRequirement> qualificationRequirements) {
		this.qualificationRequirements = qualificationRequirements;
	}

	public QualificationPreset getQualificationPreset() {
		return qualificationPreset;
	}

	public void setQualificationPreset(QualificationPreset qualificationPreset) {
		this.qualificationPreset = qualificationPreset;
	}

	public Set<QuestionRuleMap> getQuestionRuleMaps() {
		return questionRuleMaps;
	}

	public void setQuestionRuleMaps(Set<QuestionRuleMap> questionRuleMaps) {
		this.questionRuleMaps = questionRuleMaps;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Template getAvailabilityTemplate() {
		return availabilityTemplate;
	}

	public void setAvailabilityTemplate(Template availabilityTemplate) {
		this.availabilityTemplate = availabilityTemplate;
	}

	/**
	 * Returns the live set, unlike getRestrictedCountriesForCrowd, which returns a copy.
	 */
	public Set<String> getRestrictedCountries() {
		return restrictedCountries;
	}

	public void setRestrictedCountries(Set<String> restrictedCountries) {
		this.restrictedCountries = restrictedCountries;
	}

	/**
	 * @return the rule set here, else the first rule mapped to the question
	 */
	public BusinessRule getAdjudicationRule() {
		// The field takes precedence, and the rule maps are searched only when it is null; maps
		// without a rule are skipped. questionRuleMaps is a HashSet, so when several rules are
		// mapped, the one returned is not fixed. The result is null when neither source gives a
		// rule.
		if (adjudicationRule == null && questionRuleMaps != null) {
			for (QuestionRuleMap map : questionRuleMaps) {
				if (map.getBusinessRule() != null) {
					return map.getBusinessRule();
				}
			}
		}
		return adjudicationRule;
	}

	public void setAdjudicationRule(BusinessRule adjudicationRule) {
		this.adjudicationRule = adjudicationRule;
	}

	public String getAvailabilityExpression() {
		return availabilityExpression;
	}

	public void setAvailabilityExpression(String availabilityExpression) {
		this.availabilityExpression = availabilityExpression;
	}

	public String getJsonContent() {
		return jsonContent;
	}

	public void setJsonContent(String jsonContent) {
		this.jsonContent = jsonContent;
	}

	public BusinessRule getGoldAdjudicationRule() {
		return goldAdjudicationRule;
	}

	public void setGoldAdjudicationRule(BusinessRule goldAdjudicationRule) {
		this.goldAdjudicationRule = goldAdjudicationRule;
	}

	public BusinessRule getQualificationRule() {
		return qualificationRule;
	}

	public void setQualificationRule(BusinessRule qualificationRule) {
		this.qualificationRule = qualificationRule;
	}

	public Long getAutomaticallyProcessed() {
		return automaticallyProcessed;
	}

	public void setAutomaticallyProcessed(Long automaticallyProcessed) {
		this.automaticallyProcessed = automaticallyProcessed;
	}

	public Long getMaxAssignments() {
		return maxAssignments;
	}

	public void setMaxAssignments(Long maxAssignments) {
		this.maxAssignments = maxAssignments;
	}

	public Workforce getWorkforce() {
		return workforce;
	}

	public void setWorkforce(Workforce workforce) {
		this.workforce = workforce;
	}

	public Template getAcceptTemplate() {
		return acceptTemplate;
	}

	public void setAcceptTemplate(Template acceptTemplate) {
		this.acceptTemplate = acceptTemplate;
	}

	public Template getRejectTemplate() {
		return rejectTemplate;
	}

	public void setRejectTemplate(Template rejectTemplate) {
		this.rejectTemplate = rejectTemplate;
	}

	public Long getAssignmentLimit() {
		return assignmentLimit;
	}

	public void setAssignmentLimit(Long assignmentLimit) {
		this.assignmentLimit = assignmentLimit;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	/**
	 * Returns the live set that getHitTemplate, getTemplateByType and removeTemplate all work on.
	 */
	public Set<Template> getTemplates() {
		return templates;
	}

	public void setTemplates(Set<Template> templates) {
		this.templates = templates;
	}

	public Template getNotifyTemplate() {
		return notifyTemplate;
	}

	public void setNotifyTemplate(Template notifyTemplate) {
		this.notifyTemplate = notifyTemplate;
	}

	public long getAssignmentDuration() {
		return assignmentDuration;
	}

	public void setAssignmentDuration(long assignmentDuration) {
		this.assignmentDuration = assignmentDuration;
	}

	public Integer getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(Integer blockSize) {
		this.blockSize = blockSize;
	}

	public Double getAveragePrice() {
		return averagePrice;
	}

	public void setAveragePrice(Double averagePrice) {
		this.averagePrice = averagePrice;
	}

	public Double getDefaultPrice() {
		return defaultPrice;
	}

	public void setDefaultPrice(Double defaultPrice) {
		this.defaultPrice = defaultPrice;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public FieldSchema getWorkSpacePreviewScheme() {
		return workSpacePreviewScheme;
	}

	public void setWorkSpacePreviewScheme(FieldSchema workSpacePreviewScheme) {
		this.workSpacePreviewScheme = workSpacePreviewScheme;
	}

	public TaskNotificationSchedule getTaskNotificationSchedule() {
		return taskNotificationSchedule;
	}

	public void setTaskNotificationSchedule(TaskNotificationSchedule taskNotificationSchedule) {
		this.taskNotificationSchedule = taskNotificationSchedule;
	}

	public boolean isDynamicTaskRenderingDisabled() {
		return dynamicTaskRenderingDisabled;
	}

	public void setDynamicTaskRenderingDisabled(boolean dynamicTaskRenderingDisabled) {
		this.dynamicTaskRenderingDisabled = dynamicTaskRenderingDisabled;
	}

	public ChainVersion getVersion() {
		return version;
	}

	public void setVersion(ChainVersion version) {
		this.version = version;
	}

	public String getTemplateContent() {
		return templateContent;
	}

	public void setTemplateContent(String templateContent) {
		this.templateContent = templateContent;
	}

	public Long getAutoApprovalDelay() {
		return autoApprovalDelay;
	}

	public void setAutoApprovalDelay(Long autoApprovalDelay) {
		this.autoApprovalDelay = autoApprovalDelay;
	}

	public QuestionCategoryTypeEnum getCategoryType() {
		return categoryType;
	}

	public void setCategoryType(QuestionCategoryTypeEnum categoryType) {
		this.categoryType = categoryType;
	}

	public long getFrameHeight() {
		return frameHeight;
	}

	public void setFrameHeight(long frameHeight) {
		this.frameHeight = frameHeight;
	}

	public EntityStatus getStatus() {
		return status;
	}

	public void setStatus(EntityStatus status) {
		this.status = status;
	}

	public boolean isQualificationTraining() {
		return qualificationTraining;
	}

	public void setQualificationTraining(boolean qualificationTraining) {
		this.qualificationTraining = qualificationTraining;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getExternalFormUrl() {
		return externalFormUrl;
	}

	public void setExternalFormUrl(String externalFormUrl) {
		this.externalFormUrl = externalFormUrl;
	}

	public boolean isGeolocationEnabled() {
		return geolocationEnabled;
	}

	public void setGeolocationEnabled(boolean geolocationEnabled) {
		this.geolocationEnabled = geolocationEnabled;
	}

	public boolean isUseCommonHitCoordinates() {
		return useCommonHitCoordinates;
	}

	public void setUseCommonHitCoordinates(boolean useCommonHitCoordinates) {
		this.useCommonHitCoordinates = useCommonHitCoordinates;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Integer getRadius() {
		return radius;
	}

	public void setRadius(Integer radius) {
		this.radius = radius;
	}

	public String getLatitudeColumnName() {
		return latitudeColumnName;
	}

	public void setLatitudeColumnName(String latitudeColumnName) {
		this.latitudeColumnName = latitudeColumnName;
	}

	public String getLongitudeColumnName() {
		return longitudeColumnName;
	}

	public void setLongitudeColumnName(String longitudeColumnName) {
		this.longitudeColumnName = longitudeColumnName;
	}

	public String getAttrs() {
		return attrs;
	}

	public void setAttrs(String attrs) {
		this.attrs = attrs;
	}

	public int getPendingAssignmentsLimit() {
		return pendingAssignmentsLimit;
	}

	public void setPendingAssignmentsLimit(int pendingAssignmentsLimit) {
		this.pendingAssignmentsLimit = pendingAssignmentsLimit;
	}

	public int getRecursiveThreshold() {
		return recursiveThreshold;
	}

	public void setRecursiveThreshold(int recursiveThreshold) {
		this.recursiveThreshold = recursiveThreshold;
	}

	/**
	 * A new, unsaved copy with copies of its answers, instruction and FAQ items, rule maps and
	 * templates; the rules and work setting are shared with this question.
	 */
	@Override
	public Question clone() {
		// The copy starts with the empty collections from the field initialisers and no id, so it
		// is saved as a new question. The uuid, status, deleted flag and creationDate are copied
		// as they are, so cloning a soft-deleted question gives a deleted copy.
		Question copy = new Question();
		copy.crowdPricesJson = crowdPricesJson;
		copy.moderationFlag = moderationFlag;
		copy.crowdNotificationTemplate = crowdNotificationTemplate;
		copy.accuracyBasedQualificationUuid = accuracyBasedQualificationUuid;
		copy.priceRule = priceRule;
		copy.uniqueColumnName = uniqueColumnName;
		copy.origination = origination;
		copy.templateId = templateId;
		copy.deleted = deleted;
		copy.expiredTime = expiredTime;
		copy.qualificationInstruction = qualificationInstruction;
		if (faqItems != null) {
			for (FAQItem item : faqItems) {
				// Each FAQ item is rebuilt from its message, reply and sequence number and pointed
				// at the copy, so the mappedBy link stores it with the copy.
				FAQItem itemCopy = new FAQItem(item.getMessage(), item.getReplyMessage());
				itemCopy.setSequenceNumber(item.getSequenceNumber());
				itemCopy.setQuestion(copy);
				copy.faqItems.add(itemCopy);
			}
		} else {
			// A null list in the source stays null in the copy rather than becoming empty; the
			// other collections below follow the same rule.
			copy.faqItems = null;
		}
		if (instructionItems != null) {
			for (InstructionItem item : instructionItems) {
				InstructionItem itemCopy = new InstructionItem();
				itemCopy.setRequired(item.getRequired());
				itemCopy.setName(item.getName());
				itemCopy.setAction(item.getAction());
				itemCopy.setDescription(item.getDescription());
				itemCopy.setSequenceNumber(item.getSequenceNumber());
				itemCopy.setTestCondition(item.getTestCondition());
				itemCopy.setInputDataMap(item.getInputDataMap());
				// Every field of the new instruction item comes from the source item except
				// question, which is set to the copy.
				itemCopy.setQuestion(copy);
				copy.instructionItems.add(itemCopy);
			}
		} else {
			copy.instructionItems = null;
		}
		if (answers != null) {
			for (Answer answer : answers) {
				// Each answer is cloned and reattached to the copy.
				// AnswerUtils.restoreParentRelationship runs only after the loop, so it sees the
				// complete list of copies.
				Answer answerCopy = answer.clone();
				answerCopy.setQuestion(copy);
				copy.answers.add(answerCopy);
			}
			AnswerUtils.restoreParentRelationship(copy.answers);
		} else {
			copy.answers = null;
		}
		copy.keywords = keywords;
		copy.constQualifiedWorkers = constQualifiedWorkers;
		copy.numQualifiedWorkers = numQualifiedWorkers;
		copy.qualificationTestTargetRequirement = qualificationTestTargetRequirement;
		copy.qualificationTasks = qualificationTasks;
		copy.moderation = moderation;
		copy.limitNumberAssignments = limitNumberAssignments;
		copy.limitNumberAssignmentsApply = limitNumberAssignmentsApply;
		copy.workSetting = workSetting;
		copy.limitNumberAssignmentsMeasure = limitNumberAssignmentsMeasure;
		// A new set that holds the same requirement objects as this question; the preset below is
		// shared as well.
		copy.qualificationRequirements = qualificationRequirements == null ? null : new HashSet<>(qualificationRequirements);
		copy.qualificationPreset = qualificationPreset;
		if (questionRuleMaps != null) {
			for (QuestionRuleMap ruleMap : questionRuleMaps) {
				// New rule maps that point at the same business rules but belong to the copy.
				QuestionRuleMap ruleMapCopy = new QuestionRuleMap();
				ruleMapCopy.setBusinessRule(ruleMap.getBusinessRule());
				ruleMapCopy.setQuestion(copy);
				copy.questionRuleMaps.add(ruleMapCopy);
			}
		} else {
			copy.questionRuleMaps = null;
		}
		copy.uuid = uuid;
		copy.availabilityTemplate = availabilityTemplate;
		copy.restrictedCountries = restrictedCountries == null ? null : new HashSet<>(restrictedCountries);
		copy.adjudicationRule = adjudicationRule;
		copy.availabilityExpression = availabilityExpression;
		copy.jsonContent = jsonContent;
		copy.goldAdjudicationRule = goldAdjudicationRule;
		copy.qualificationRule = qualificationRule;
		copy.automaticallyProcessed = automaticallyProcessed;
		copy.maxAssignments = maxAssignments;
		copy.workforce = workforce;
		copy.acceptTemplate = acceptTemplate;
		copy.rejectTemplate = rejectTemplate;
		copy.assignmentLimit = assignmentLimit;
		copy.creationDate = creationDate;
		if (templates != null) {
			for (Template template : templates) {
				// Templates in the set are cloned through Template.clone rather than shared.
				// notifyTemplate, acceptTemplate, rejectTemplate, availabilityTemplate and
				// crowdNotificationTemplate remain shared references.
				copy.templates.add(template.clone());
			}
		} else {
			copy.templates = null;
		}
		copy.notifyTemplate = notifyTemplate;
		copy.assignmentDuration = assignmentDuration;
		copy.blockSize = blockSize;
		copy.averagePrice = averagePrice;
		copy.defaultPrice = defaultPrice;
		copy.title = title;
		copy.description = description;
		copy.workSpacePreviewScheme = workSpacePreviewScheme;
		copy.taskNotificationSchedule = taskNotificationSchedule;
		copy.dynamicTaskRenderingDisabled = dynamicTaskRenderingDisabled;
		// version.copy gives the copy its own embedded version value, and a null version stays
		// null.
		copy.version = version == null ? null : version.copy();
		copy.templateContent = templateContent;
		copy.autoApprovalDelay = autoApprovalDelay;
		copy.categoryType = categoryType;
		copy.frameHeight = frameHeight;
		copy.status = status;
		copy.qualificationTraining = qualificationTraining;
		copy.currency = currency;
		copy.externalFormUrl = externalFormUrl;
		copy.geolocationEnabled = geolocationEnabled;
		copy.useCommonHitCoordinates = useCommonHitCoordinates;
		copy.latitude = latitude;
		copy.longitude = longitude;
		copy.radius = radius;
		copy.latitudeColumnName = latitudeColumnName;
		copy.longitudeColumnName = longitudeColumnName;
		copy.attrs = attrs;
		copy.pendingAssignmentsLimit = pendingAssignmentsLimit;
		copy.recursiveThreshold = recursiveThreshold;
		return copy;
	}
}
