/*
 * Persists one run of a campaign along with its settings, status, dates, counters and links to its
 * description, question, mix strategy, files, snapshots, tags and hit types, and exposes title,
 * description and uuid to the search index. Runs form a tree through uuid strings rather than
 * entity links: rootRunUUID names the root, while parentRunUUID and childrenRunUUID hold
 * comma-separated uuid lists that splitUuids parses into ordered sets and replaceUuid and the add
 * methods write back. The transient children list holds loaded Run objects and is kept apart from
 * those strings. Hit types are kept per crowd and rework flag, and addRunHitTypeForCrowd demotes
 * the actual entry it finds before marking the new one actual.
 */
package com.zallero.requester.model;

import com.zallero.account.model.User;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.mes.RunHitType;
import com.zallero.requester.dto.AggregatedInfoDTO;
import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.model.enums.BusinessProcessStatusEnum;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.RunRecordProcessingStatus;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.enums.RunTypeEnum;
import com.zallero.worker.model.WorkerDayActivity;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.Where;
import org.hibernate.search.annotations.Analyze;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.Indexed;

/**
 * One run of a campaign: a task instance with its data, hits and results; composite runs form a tree of step runs.
 * Only changed columns are written, so a step stamping its root's last child completion leaves the root's status.
 */
@Entity
@DynamicUpdate
@Indexed
public class Run implements XmlExportImportObject, Serializable, IndexedEntity {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Not insertable or updatable, so this side only reads the activities; adding one to the set
	 * never writes its runId.
	 */
	@OneToMany
	@JoinColumn(name = "runId", insertable = false, updatable = false)
	private Set<WorkerDayActivity> workerDayActivities = new HashSet<>();

	@ManyToOne(fetch = FetchType.LAZY)
	private CampaignMap campaignMap;

	/**
	 * Null or equal to this run's own uuid marks a root run (see isRootRun).
	 */
	private String rootRunUUID;

	@ManyToOne(fetch = FetchType.LAZY)
	private Campaign campaign;

	/**
	 * A Lob because it holds a comma-separated list that grows with every parent added.
	 */
	@Lob
	private String parentRunUUID;

	private String uuid;

	@Temporal(TemporalType.TIMESTAMP)
	private Date dueDate;

	@Temporal(TemporalType.TIMESTAMP)
	private Date startDate;

	private boolean sandboxInd;

	private int submissionSize;

	/**
	 * Cascade ALL, so saving, merging or removing the run applies the same operation to its
	 * description.
	 */
	@ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	private RunDescription description;

	@ManyToOne(fetch = FetchType.LAZY)
	private User createdBy;

	@Column(name = "`level`")
	private int level;

	@Lob
	private String childrenRunUUID;

	/**
	 * Many-to-one defaults to eager loading, and the field starts as a new RunInfo, so a freshly
	 * built run never returns null here; cascade ALL saves it along with the run.
	 */
	@ManyToOne(cascade = CascadeType.ALL)
	private RunInfo runInfo = new RunInfo();

	private String title;

	@Enumerated(EnumType.STRING)
	private RunStatusEnum status;

	@Enumerated(EnumType.STRING)
	private BusinessProcessStatusEnum businessProcessStatus;

	@Temporal(TemporalType.TIMESTAMP)
	private Date endDate;

	@Enumerated(EnumType.STRING)
	private ExecutingTypeEnum executingType;

	private String tags;

	private Integer blockSize;

	@ManyToOne(fetch = FetchType.LAZY)
	private FieldSchema fieldSchema;

	private Boolean forceComplete;

	/**
	 * A Byte holds -128 to 127, enough for a percentage up to 100.
	 */
	private Byte forceCompletePercent;

	private Integer forceCompleteIdleTime;

	@ManyToOne(fetch = FetchType.LAZY)
	private Question question;

	/**
	 * Cascade ALL, so a mix strategy set here, such as a clone of another run's, is saved together
	 * with this run.
	 */
	@ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	private QuestionMixStrategy mixStrategy;

	@ManyToOne(fetch = FetchType.LAZY)
	private TaskDisplayPriority taskDisplayPriority;

	@Enumerated(EnumType.STRING)
	private RunTypeEnum runType;

	@ManyToOne(fetch = FetchType.LAZY)
	private BonusStrategy bonusStrategy;

	private Integer recursiveCount;

	// the link is the run column of FileBase; of the files there, only the run files (FileEntity rows)
	@OneToMany(mappedBy = "run", targetEntity = FileBase.class)
	@Where(clause = "id in (select FileEntity.id from FileEntity)")
	private Set<FileEntity> files = new HashSet<>();

	/**
	 * Never stored: it starts empty on every loaded instance and holds only what callers put in,
	 * independent of childrenRunUUID.
	 */
	@Transient
	private List<Run> children = new ArrayList<>();

	@Enumerated(EnumType.STRING)
	private RunRecordProcessingStatus recordProcessingStatus;

	@ManyToOne(fetch = FetchType.LAZY)
	private ScheduledUploadRequirement scheduledUploadRequirement;

	@Column(columnDefinition = "LONGTEXT")
	private String source;

	private int competedSubmissions;

	private boolean hasProcessingIssues;

	private Boolean submitted;

	/**
	 * The RunTag side owns the foreign key, so every tag added here must have its run set, which
	 * setTagsFromDelimitedString does.
	 */
	@OneToMany(mappedBy = "run", cascade = CascadeType.ALL)
	private List<RunTag> runTags = new ArrayList<>();

	// the link is the run column of FileBase; of the files there, only the snapshots, the newest last
	@OneToMany(mappedBy = "run", targetEntity = FileBase.class)
	@Where(clause = "id in (select Snapshot.id from Snapshot)")
	@OrderBy("creationDate, id")
	private List<Snapshot> snapshots = new ArrayList<>();

	private Long workerCount;

	@ManyToOne(fetch = FetchType.LAZY)
	private MachineConfig machineConfig;

	private Integer expiredTasksCount;

	@Temporal(TemporalType.TIMESTAMP)
	private Date expirationDate;

	/**
	 * Not stored; it carries computed figures only for as long as this instance lives.
	 */
	@Transient
	private AggregatedInfoDTO aggregatedInfo;

	private Integer recordCount;

	private Integer slaRequirement;

	@OneToMany(mappedBy = "run")
	private Set<AwsHit> awsHits = new HashSet<>();

	/**
	 * With no mappedBy or join column, JPA maps this through a join table; orphanRemoval deletes a
	 * hit type row once it is removed from this set.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<RunHitType> hitTypes = new HashSet<>();

	private boolean hasProcessingIssuesInChild;

	@Temporal(TemporalType.TIMESTAMP)
	private Date lastChildCompletionDate;

	/**
	 * Separates both the uuid lists and the delimited tag string.
	 */
	private static final String UUID_DELIMITER = ",";

	/**
	 * Orders runs by the step index of their campaign map, highest first; runs without a step come last.
	 */
	public static final Comparator<Run> DESC_STEP_INDEX_COMPARATOR = new Comparator<Run>() {
		// For example, runs with steps 3, null and 5 sort as 5, 3, null.
		@Override
		public int compare(Run r1, Run r2) {
			Integer s1 = r1.getStepIdentity();
			Integer s2 = r2.getStepIdentity();
			if (s1 == null) {
				// Two runs without a step are equal; a run without a step sorts after any run that
				// has one.
				return s2 == null ? 0 : 1;
			}
			if (s2 == null) {
				return -1;
			}
			// The arguments are swapped, so a higher step index comes first.
			return s2.compareTo(s1);
		}
	};

	public Campaign getActiveCampaign() {
		// Prefers the campaign of the campaign map and falls back to the run's own campaign when
		// there is no map or the map has none.
		return campaignMap != null && campaignMap.getCampaign() != null ? campaignMap.getCampaign() : campaign;
	}

	public Integer getStepIdentity() {
		return campaignMap == null ? null : campaignMap.getStepIndex();
	}

	/**
	 * The step that follows this run's step by the default outcome of its campaign map.
	 */
	public CampaignMap findNexStep() {
		// A run without a campaign map, or a map without outcome links, has no next step.
		if (campaignMap == null || campaignMap.getOutcomeLinks() == null) {
			return null;
		}
		CompositeStepLink first = null;
		// The first default outcome link found wins at once; otherwise the first link in iteration
		// order is used, and an empty collection yields null.
		for (CompositeStepLink link : campaignMap.getOutcomeLinks()) {
			if (link.isDefaultOutcome()) {
				return link.getToStep();
			}
			if (first == null) {
				first = link;
			}
		}
		return first == null ? null : first.getToStep();
	}

	public boolean mayContainGolds() {
		Campaign active = getActiveCampaign();
		return active != null && active.getGoldType() != null;
	}

	public boolean isComposite() {
		// True for a run of the composite executing type and also for any run placed in a campaign
		// map, whereas isCompositeTask checks only the executing type, so a human step inside a
		// composite campaign is composite but not a composite task.
		return executingType == ExecutingTypeEnum.COMPOSITE || campaignMap != null;
	}

	public boolean isCompositeTask() {
		return executingType == ExecutingTypeEnum.COMPOSITE;
	}

	public boolean isHumanTask() {
		return executingType == ExecutingTypeEnum.HUMAN;
	}

	public boolean isMachineTask() {
		return executingType == ExecutingTypeEnum.MACHINE;
	}

	public boolean isMachine() {
		return isMachineTask();
	}

	public boolean isRootRun() {
		// For example, a root uuid "a" with own uuid "a" gives true, "a" with "b" gives false, and
		// a null root uuid always gives true.
		return rootRunUUID == null || rootRunUUID.equals(uuid);
	}

	public boolean isDraft() {
		return status == RunStatusEnum.DRAFT;
	}

	public boolean isActive() {
		// A null status counts as not active instead of being looked up in the set.
		return status != null && RunStatusEnum.ACTIVE_STATUSES.contains(status);
	}

	public boolean isQualification() {
		return runType == RunTypeEnum.QUALIFICATION;
	}

	public Set<String> getParentRunUUIDs() {
		// Returns a new set on each call, so changing it leaves the stored string untouched; the
		// add and modify methods change the string.
		return splitUuids(parentRunUUID);
	}

	public Set<String> getChildrenRunUUIDs() {
		return splitUuids(childrenRunUUID);
	}

	/**
	 * Replaces the child uuid in this run's children list by the given uuids (comma separated), or
	 * removes it when they are null.
	 */
	public void modifyChildrenUUID(String childUuid, String replacementUuids) {
		// For example, children "a,b,c" with child "b" replaced by "x,y" become "a,x,y,c"; a null
		// replacement gives "a,c"; an absent child leaves the list trimmed and without duplicates;
		// an empty result is stored as null.
		this.childrenRunUUID = replaceUuid(childrenRunUUID, childUuid, replacementUuids);
	}

	/**
	 * Replaces the parent uuid in this run's parents list by the given uuids (comma separated), or
	 * removes it when they are null.
	 */
	public void modifyParentUUID(String parentUuid, String replacementUuids) {
		this.parentRunUUID = replaceUuid(parentRunUUID, parentUuid, replacementUuids);
	}

	/**
	 * The runs below this one, as the run tree was loaded or as fillDescedantRuns added them.
	 */
	public List<Run> getDescedantRuns() {
		// Returns the same transient list as getChildren, not a list built from childrenRunUUID.
		return children;
	}

	public Set<FileEntity> getFileList() {
		return files;
	}

	public String getTagsAsDelimitedString() {
		// Built from the runTags entities, not from the tags column; for example, tags "red" and
		// "blue" give "red,blue", and a null or empty list gives "".
		StringBuilder result = new StringBuilder();
		if (runTags != null) {
			for (RunTag tag : runTags) {
				if (result.length() > 0) {
					result.append(UUID_DELIMITER);
				}
				result.append(tag.getValue());
			}
		}
		return result.toString();
	}

	public void setTagsFromDelimitedString(String delimitedTags) {
		// The raw string is kept as given, while runTags is rebuilt from its trimmed, non-blank,
		// distinct parts; for example, " a, b,,a" yields tags "a" and "b".
		this.tags = delimitedTags;
		if (runTags == null) {
			runTags = new ArrayList<>();
		}
		// Clearing first replaces every existing tag instead of adding to them.
		runTags.clear();
		for (String value : splitUuids(delimitedTags)) {
			RunTag tag = new RunTag();
			// Sets the owning side of the relation, without which the tag row would not point at
			// this run.
			tag.setRun(this);
			tag.setValue(value);
			runTags.add(tag);
		}
	}

	@Override
	public String getIndexedItemTitle() {
		return title;
	}

	@Override
	public String getIndexedItemDescription() {
		// A run without a description indexes a null description.
		return description == null ? null : description.getSubject();
	}

	/**
	 * The text the quick search matches.
	 */
	@Field(name = "indexedContent")
	public String getIndexedContent() {
		// Joins title and uuid with one space and skips nulls; for example, "Survey" and "u1" give
		// "Survey u1", and both null give "".
		return Stream.of(title, uuid).filter(Objects::nonNull).collect(Collectors.joining(" "));
	}

	@Override
	@Field(name = "typeOrderValue", analyze = Analyze.NO)
	public Integer getTypeOrderValue() {
		// Returns the interface default unchanged; the override carries the index annotation,
		// which stores the value as an unanalyzed field.
		return IndexedEntity.super.getTypeOrderValue();
	}

	@Override
	public String getViewIdParamValue() {
		return uuid;
	}

	private static Set<String> splitUuids(String uuids) {
		// A LinkedHashSet keeps first-seen order and drops duplicates; null input gives an empty
		// set, and blank parts between commas are skipped; for example, "a, b,,a " gives [a, b].
		Set<String> result = new LinkedHashSet<>();
		if (uuids != null) {
			for (String value : uuids.split(UUID_DELIMITER)) {
				if (!value.trim().isEmpty()) {
					result.add(value.trim());
				}
			}
		}
		return result;
	}

	/**
	 * A null uuid matches no entry, so the list comes back only normalised.
	 */
	private static String replaceUuid(String uuids, String uuid, String replacementUuids) {
		Set<String> result = new LinkedHashSet<>();
		for (String value : splitUuids(uuids)) {
			if (value.equals(uuid)) {
				result.addAll(splitUuids(replacementUuids));
			} else {
				result.add(value);
			}
		}
		// An empty result becomes null, so the column is cleared rather than set to "".
		return result.isEmpty() ? null : String.join(UUID_DELIMITER, result);
	}

	/**
	 * Adding a uuid already present changes nothing; for example, "a,b" plus "c" gives "a,b,c" and
	 * "a,b" plus "a" gives "a,b". The result always holds at least the added uuid.
	 */
	public void addChildrenRunUUID(String childUuid) {
		Set<String> uuids = splitUuids(childrenRunUUID);
		uuids.add(childUuid);
		this.childrenRunUUID = String.join(UUID_DELIMITER, uuids);
	}

	public void addParentRunUUID(String parentUuid) {
		Set<String> uuids = splitUuids(parentRunUUID);
		uuids.add(parentUuid);
		this.parentRunUUID = String.join(UUID_DELIMITER, uuids);
	}

	public void addRecordCount(int count) {
		// A null count is treated as 0, so the first call sets the count to the given value.
		this.recordCount = (recordCount == null ? 0 : recordCount) + count;
	}

	public RunHitType getHitTypeById(String hitTypeId) {
		// A linear scan that skips entries without an id; a null argument matches nothing, so the
		// result is null.
		for (RunHitType hitType : hitTypes) {
			if (hitType.getHitTypeId() != null && hitType.getHitTypeId().equals(hitTypeId)) {
				return hitType;
			}
		}
		return null;
	}

	/**
	 * The id of the actual hit type of the crowd, for rework tasks or for the others.
	 */
	public String getRunHitTypeIdByCrowd(Crowd crowd, boolean rework) {
		// Null when the crowd has no actual hit type for that rework flag.
		RunHitType hitType = findActualHitType(crowd, rework);
		return hitType == null ? null : hitType.getHitTypeId();
	}

	/**
	 * Makes the given hit type the actual one of the crowd; the former one stays known but is no
	 * longer actual.
	 */
	public void addRunHitTypeForCrowd(Crowd crowd, String hitTypeId, boolean priceChanged, boolean rework) {
		RunHitType current = findActualHitType(crowd, rework);
		// Nothing changes when the crowd already has this hit type as its actual one and the price
		// is unchanged.
		if (current != null && current.getHitTypeId().equals(hitTypeId) && !priceChanged) {
			return;
		}
		if (current != null) {
			// The former entry stays in the set, so its price can still be looked up by id.
			current.setActual(false);
		}
		// An id already known, perhaps from another crowd or an earlier switch, reuses its entry
		// instead of adding a second one with the same id.
		RunHitType hitType = getHitTypeById(hitTypeId);
		if (hitType == null) {
			hitType = new RunHitType();
			hitType.setHitTypeId(hitTypeId);
			hitTypes.add(hitType);
		}
		hitType.setCrowd(crowd);
		hitType.setRework(rework);
		hitType.setActual(true);
		// The price is taken from the description's current price for the crowd and is null when
		// the run has no description.
		hitType.setPrice(description == null ? null : description.getCurrentCrowdPrice(crowd));
		// Without a question, the entry keeps whatever assignment duration it had.
		if (question != null) {
			hitType.setAssignmentDuration(question.getAssignmentDuration());
		}
	}

	/**
	 * The price of the hit type, else the run's price of the hit type's crowd; 0 when none is known.
	 */
	public double getRunHitTypePrice(String hitTypeId) {
		// For example, a stored price of 0.05 gives 0.05; a null stored price with a description
		// price of 0.1 for the crowd gives 0.1; an unknown id gives 0.
		RunHitType hitType = getHitTypeById(hitTypeId);
		Double price = null;
		if (hitType != null) {
			price = hitType.getPrice();
			if (price == null && description != null) {
				price = description.getCurrentCrowdPrice(hitType.getCrowd());
			}
		}
		return price == null ? 0d : price;
	}

	private RunHitType findActualHitType(Crowd crowd, boolean rework) {
		for (RunHitType hitType : hitTypes) {
			// Crowds are matched by id, not by identity, so a different instance of the same crowd
			// still matches; a null crowd argument never matches.
			if (hitType.isActual() && hitType.isRework() == rework && hitType.getCrowd() != null && crowd != null
					&& Objects.equals(hitType.getCrowd().getId(), crowd.getId())) {
				return hitType;
			}
		}
		return null;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Set<WorkerDayActivity> getWorkerDayActivities() {
		return workerDayActivities;
	}

	public CampaignMap getCampaignMap() {
		return campaignMap;
	}

	public void setCampaignMap(CampaignMap campaignMap) {
		this.campaignMap = campaignMap;
	}

	public String getRootRunUUID() {
		return rootRunUUID;
	}

	public void setRootRunUUID(String rootRunUUID) {
		this.rootRunUUID = rootRunUUID;
	}

	public Campaign getCampaign() {
		return campaign;
	}

	public void setCampaign(Campaign campaign) {
		this.campaign = campaign;
	}

	public String getParentRunUUID() {
		return parentRunUUID;
	}

	public void setParentRunUUID(String parentRunUUID) {
		this.parentRunUUID = parentRunUUID;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public boolean isSandboxInd() {
		return sandboxInd;
	}

	public void setSandboxInd(boolean sandboxInd) {
		this.sandboxInd = sandboxInd;
	}

	public int getSubmissionSize() {
		return submissionSize;
	}

	public void setSubmissionSize(int submissionSize) {
		this.submissionSize = submissionSize;
	}

	public RunDescription getDescription() {
		return description;
	}

	public void setDescription(RunDescription description) {
		this.description = description;
	}

	public User getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(User createdBy) {
		this.createdBy = createdBy;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getChildrenRunUUID() {
		return childrenRunUUID;
	}

	public void setChildrenRunUUID(String childrenRunUUID) {
		this.childrenRunUUID = childrenRunUUID;
	}

	public RunInfo getRunInfo() {
		return runInfo;
	}

	public void setRunInfo(RunInfo runInfo) {
		this.runInfo = runInfo;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public RunStatusEnum getStatus() {
		return status;
	}

	public void setStatus(RunStatusEnum status) {
		this.status = status;
	}

	public BusinessProcessStatusEnum getBusinessProcessStatus() {
		return businessProcessStatus;
	}

	public void setBusinessProcessStatus(BusinessProcessStatusEnum businessProcessStatus) {
		this.businessProcessStatus = businessProcessStatus;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public ExecutingTypeEnum getExecutingType() {
		return executingType;
	}

	public void setExecutingType(ExecutingTypeEnum executingType) {
		this.executingType = executingType;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public Integer getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(Integer blockSize) {
		this.blockSize = blockSize;
	}

	public FieldSchema getFieldSchema() {
		return fieldSchema;
	}

	public void setFieldSchema(FieldSchema fieldSchema) {
		this.fieldSchema = fieldSchema;
	}

	public Boolean getForceComplete() {
		return forceComplete;
	}

	public void setForceComplete(Boolean forceComplete) {
		this.forceComplete = forceComplete;
	}

	public Byte getForceCompletePercent() {
		return forceCompletePercent;
	}

	public void setForceCompletePercent(Byte forceCompletePercent) {
		this.forceCompletePercent = forceCompletePercent;
	}

	public Integer getForceCompleteIdleTime() {
		return forceCompleteIdleTime;
	}

	public void setForceCompleteIdleTime(Integer forceCompleteIdleTime) {
		this.forceCompleteIdleTime = forceCompleteIdleTime;
	}

	public Question getQuestion() {
		return question;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}

	public QuestionMixStrategy getMixStrategy() {
		return mixStrategy;
	}

	public void setMixStrategy(QuestionMixStrategy mixStrategy) {
		this.mixStrategy = mixStrategy;
	}

	public TaskDisplayPriority getTaskDisplayPriority() {
		return taskDisplayPriority;
	}

	public void setTaskDisplayPriority(TaskDisplayPriority taskDisplayPriority) {
		this.taskDisplayPriority = taskDisplayPriority;
	}

	public RunTypeEnum getRunType() {
		return runType;
	}

	public void setRunType(RunTypeEnum runType) {
		this.runType = runType;
	}

	public BonusStrategy getBonusStrategy() {
		return bonusStrategy;
	}

	public void setBonusStrategy(BonusStrategy bonusStrategy) {
		this.bonusStrategy = bonusStrategy;
	}

	public Integer getRecursiveCount() {
		return recursiveCount;
	}

	public void setRecursiveCount(Integer recursiveCount) {
		this.recursiveCount = recursiveCount;
	}

	public Set<FileEntity> getFiles() {
		return files;
	}

	public void setFiles(Set<FileEntity> files) {
		this.files = files;
	}

	public List<Run> getChildren() {
		return children;
	}

	public void setChildren(List<Run> children) {
		this.children = children;
	}

	public RunRecordProcessingStatus getRecordProcessingStatus() {
		return recordProcessingStatus;
	}

	public void setRecordProcessingStatus(RunRecordProcessingStatus recordProcessingStatus) {
		this.recordProcessingStatus = recordProcessingStatus;
	}

	public ScheduledUploadRequirement getScheduledUploadRequirement() {
		return scheduledUploadRequirement;
	}

	public void setScheduledUploadRequirement(ScheduledUploadRequirement scheduledUploadRequirement) {
		this.scheduledUploadRequirement = scheduledUploadRequirement;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public int getCompetedSubmissions() {
		return competedSubmissions;
	}

	public void setCompetedSubmissions(int competedSubmissions) {
		this.competedSubmissions = competedSubmissions;
	}

	public boolean isHasProcessingIssues() {
		return hasProcessingIssues;
	}

	public void setHasProcessingIssues(boolean hasProcessingIssues) {
		this.hasProcessingIssues = hasProcessingIssues;
	}

	public Boolean getSubmitted() {
		return submitted;
	}

	public void setSubmitted(Boolean submitted) {
		this.submitted = submitted;
	}

	public List<RunTag> getRunTags() {
		return runTags;
	}

	public void setRunTags(List<RunTag> runTags) {
		this.runTags = runTags;
	}

	public List<Snapshot> getSnapshots() {
		return snapshots;
	}

	public void setSnapshots(List<Snapshot> snapshots) {
		this.snapshots = snapshots;
	}

	public Long getWorkerCount() {
		return workerCount;
	}

	public void setWorkerCount(Long workerCount) {
		this.workerCount = workerCount;
	}

	public MachineConfig getMachineConfig() {
		return machineConfig;
	}

	public void setMachineConfig(MachineConfig machineConfig) {
		this.machineConfig = machineConfig;
	}

	public Integer getExpiredTasksCount() {
		return expiredTasksCount;
	}

	public void setExpiredTasksCount(Integer expiredTasksCount) {
		this.expiredTasksCount = expiredTasksCount;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public AggregatedInfoDTO getAggregatedInfo() {
		return aggregatedInfo;
	}

	public void setAggregatedInfo(AggregatedInfoDTO aggregatedInfo) {
		this.aggregatedInfo = aggregatedInfo;
	}

	public Integer getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(Integer recordCount) {
		this.recordCount = recordCount;
	}

	public Integer getSlaRequirement() {
		return slaRequirement;
	}

	public void setSlaRequirement(Integer slaRequirement) {
		this.slaRequirement = slaRequirement;
	}

	public Set<AwsHit> getAwsHits() {
		return awsHits;
	}

	public void setAwsHits(Set<AwsHit> awsHits) {
		this.awsHits = awsHits;
	}

	public Set<RunHitType> getHitTypes() {
		return hitTypes;
	}

	public void setHitTypes(Set<RunHitType> hitTypes) {
		this.hitTypes = hitTypes;
	}

	public boolean isHasProcessingIssuesInChild() {
		return hasProcessingIssuesInChild;
	}

	public void setHasProcessingIssuesInChild(boolean hasProcessingIssuesInChild) {
		this.hasProcessingIssuesInChild = hasProcessingIssuesInChild;
	}

	public Date getLastChildCompletionDate() {
		return lastChildCompletionDate;
	}

	public void setLastChildCompletionDate(Date lastChildCompletionDate) {
		this.lastChildCompletionDate = lastChildCompletionDate;
	}
}
