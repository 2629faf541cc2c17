/*
 * JPA entity for a task definition. It is either a single step, run by people through a Question
 * or by a machine through a MachineConfig, or a composite workflow whose steps are CampaignMap
 * entries pointing at other campaigns. Derived views read these parts. getWorkSetting picks its
 * source by executing type. The step helpers skip soft-deleted maps, and getFirstStep and
 * findExecutedFirstCampaign walk down into nested composites. Title and description feed a search
 * index. Soft deletion sets a flag and a status. clone builds an unsaved copy under a new uuid.
 */
package com.zallero.requester.model;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.model.automation.AutomationConfig;
import com.zallero.requester.model.configuration.CampaignConfiguration;
import com.zallero.requester.model.enums.CampaignStatus;
import com.zallero.requester.model.enums.CampaignType;
import com.zallero.requester.model.enums.CompositeCampaignVersion;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.GoldSource;
import com.zallero.requester.model.enums.GoldType;
import com.zallero.requester.model.enums.Origination;
import com.zallero.requester.model.enums.StepPositionEnum;
import com.zallero.requester.model.usecase.CompositeWorkSetting;
import com.zallero.requester.model.usecase.IWorkSetting;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.persistence.CascadeType;
import javax.persistence.Column;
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
import javax.persistence.OneToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import javax.xml.bind.annotation.XmlTransient;
import org.hibernate.annotations.SortNatural;
import org.hibernate.search.annotations.Analyze;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.Indexed;

/**
 * A task definition: a single human or machine step, or a composite workflow of steps.
 */
@Entity
@Indexed
public class Campaign extends Chain implements XmlExportImportObject, IndexedEntity, SoftDeletable, Cloneable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Boolean settings are primitives, so new objects start false.
	 */
	private boolean includeOriginalData;

	/**
	 * Enum fields here are stored by constant name, so renaming a constant breaks stored rows.
	 */
	@Enumerated(EnumType.STRING)
	private GoldSource goldSource;

	@Enumerated(EnumType.STRING)
	private StreamDescription.TimeInterval streamTimeInterval;

	@Enumerated(EnumType.STRING)
	private StreamDescription.ValueType streamValueType;

	/**
	 * The machine setup that getWorkSetting reads when executingType is MACHINE; it is also listed
	 * by getNestedChains.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private MachineConfig machineConfig;

	private String uuid;

	@Enumerated(EnumType.STRING)
	private ExecutingTypeEnum executingType;

	private String title;

	/**
	 * The work setting comes from this question for every campaign that is neither composite nor
	 * machine, including one whose executingType is null.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private Question question;

	private String automationDataStoreName;

	/**
	 * Each campaign has a configuration of its own, made with the campaign and stored with it.
	 */
	@ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	private CampaignConfiguration campaignConfiguration = newConfiguration();

	/**
	 * A stored flag; nothing in this class computes it.
	 */
	private boolean validWorkflow;

	/**
	 * CampaignMap.parent holds the foreign key, and cascade ALL saves maps with the campaign. With
	 * SortNatural and a TreeSet, CampaignMap's natural order sets the iteration order and drops
	 * any map that compares equal to one already held. There is no orphanRemoval, so removing a
	 * map from the set does not delete its row.
	 */
	@OneToMany(mappedBy = "parent", cascade = CascadeType.ALL)
	@SortNatural
	private SortedSet<CampaignMap> campaignMaps = new TreeSet<>();

	@Lob
	private String goldMapping;

	@Enumerated(EnumType.STRING)
	private CampaignType type;

	@Enumerated(EnumType.STRING)
	private CampaignStatus status;

	/**
	 * Created on demand by setCompositeStructureXml and saved with the campaign through cascade
	 * ALL.
	 */
	@OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	private CampaignStructure campaignStructure;

	/**
	 * Work setting that getWorkSetting returns for composite campaigns.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private CompositeWorkSetting compositeWorkSetting;

	@Temporal(TemporalType.TIMESTAMP)
	private Date creatioDate;

	@Enumerated(EnumType.STRING)
	private Origination origination;

	@ManyToOne(fetch = FetchType.LAZY)
	private AutomationConfig automationConfig;

	@Enumerated(EnumType.STRING)
	private CompositeCampaignVersion compositeCampaignVersion;

	/**
	 * Embedded, so its columns live in the campaign table; a new campaign starts with a fresh
	 * ChainVersion.
	 */
	@Embedded
	private ChainVersion version = new ChainVersion();

	/**
	 * Starts at 0 for new objects, but the boxed Integer can still be null on a loaded row.
	 */
	private Integer goldBucketBlockSize = 0;

	/**
	 * Points to another Campaign row of this same entity.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private Campaign moderationCampaign;

	@Column(columnDefinition = "LONGTEXT")
	private String description;

	@ManyToOne(fetch = FetchType.LAZY)
	private FieldSchema customAttributesSchema;

	/**
	 * Many-to-many through a join table; clone gives the copy a new list holding the same rule
	 * objects.
	 */
	@ManyToMany
	private List<BusinessRule> businessRules = new ArrayList<>();

	@ManyToMany
	private List<Campaign> campaigns = new ArrayList<>();

	/**
	 * JSON text behind getStepDescriptionMap and setStepDescriptionMap.
	 */
	@Lob
	private String stepDescription;

	/**
	 * clone copies this unchanged while it gives the copy a new uuid.
	 */
	private String originalUuid;

	/**
	 * Set by deleteSoftly and cleared by undoSoftDeletion.
	 */
	private boolean deleted;

	private boolean createNewTrainingSet;

	@Enumerated(EnumType.STRING)
	private GoldType goldType;

	/**
	 * This is the inverse side (mappedBy campaign, no cascade), so adding a Run here does not
	 * store the link; Run's own campaign field does.
	 */
	@OneToMany(mappedBy = "campaign")
	private Set<Run> runs = new HashSet<>();

	private boolean active;

	private boolean moderation;

	private boolean requiresData;

	private Integer streamComplexRunThreshold;

	private Long streamTimeIntervalValue;

	private boolean workSettingBase;

	private boolean repeatedGoldBucket;

	/**
	 * A primitive int, so it defaults to 0 and can never be null.
	 */
	private int goldRatio;

	public boolean isHuman() {
		return executingType == ExecutingTypeEnum.HUMAN;
	}

	public boolean isMachine() {
		return executingType == ExecutingTypeEnum.MACHINE;
	}

	/**
	 * With a null executingType, isHuman, isMachine and isComposite are all false, and isSingle is
	 * true.
	 */
	public boolean isComposite() {
		return executingType == ExecutingTypeEnum.COMPOSITE;
	}

	public boolean isSingle() {
		return !isComposite();
	}

	/**
	 * Chooses the source by type. A composite returns compositeWorkSetting. A machine returns its
	 * config's setting, or null without a config. Anything else, human or null type, asks the
	 * question, or returns null without one.
	 */
	public IWorkSetting getWorkSetting() {
		if (isComposite()) {
			return compositeWorkSetting;
		}
		if (isMachine()) {
			return machineConfig == null ? null : machineConfig.getMachineWorkSetting();
		}
		return question == null ? null : question.getWorkSetting();
	}

	public List<CampaignMap> getNonDeletedCampaignMaps() {
		// Builds a new list in the set's sorted order; changing the list leaves campaignMaps as it
		// is, and a null set gives an empty list.
		List<CampaignMap> result = new ArrayList<>();
		if (campaignMaps != null) {
			for (CampaignMap campaignMap : campaignMaps) {
				if (!campaignMap.isDeleted()) {
					result.add(campaignMap);
				}
			}
		}
		return result;
	}

	/**
	 * The step the composite campaign starts with: the one at the start position, else the one with
	 * the lowest step index.
	 */
	public CampaignMap getFirstStep() {
		// A START map returns at once, the first one in sorted order. Otherwise the lowest
		// non-null stepIndex wins, and a map with a null index is kept only until any indexed map
		// shows up. For indices null, 3, 1 the result is the map with 1. With no maps the result
		// is null.
		CampaignMap first = null;
		for (CampaignMap campaignMap : getNonDeletedCampaignMaps()) {
			if (campaignMap.getStepPosition() == StepPositionEnum.START) {
				return campaignMap;
			}
			if (first == null || (campaignMap.getStepIndex() != null
					&& (first.getStepIndex() == null || campaignMap.getStepIndex() < first.getStepIndex()))) {
				first = campaignMap;
			}
		}
		return first;
	}

	/**
	 * The campaign a run of this campaign executes first: the campaign of the first step of a
	 * composite campaign, else this campaign.
	 */
	public Campaign findExecutedFirstCampaign() {
		// Recurses through nested composites. If composite A starts with composite B, and B starts
		// with human campaign C, the result is C. A composite with no steps, or whose first step
		// has no campaign, returns itself.
		if (!isComposite()) {
			return this;
		}
		CampaignMap firstStep = getFirstStep();
		if (firstStep == null || firstStep.getCampaign() == null) {
			return this;
		}
		return firstStep.getCampaign().findExecutedFirstCampaign();
	}

	public List<Campaign> getStepCampaigns() {
		// Maps without a campaign are skipped; if two steps use the same campaign, it appears
		// twice.
		List<Campaign> result = new ArrayList<>();
		for (CampaignMap campaignMap : getNonDeletedCampaignMaps()) {
			if (campaignMap.getCampaign() != null) {
				result.add(campaignMap.getCampaign());
			}
		}
		return result;
	}

	public Map<String, StepDescription> getStepDescriptionMap() {
		// Parses the whole JSON string on every call, including each call to getStepDescription.
		return StepDescription.fromJson(stepDescription);
	}

	public void setStepDescriptionMap(Map<String, StepDescription> stepDescriptionMap) {
		// Replaces the stored JSON wholesale; there is no merging with what was there.
		this.stepDescription = StepDescription.toJson(stepDescriptionMap);
	}

	public String getCompositeStructureXml() {
		return campaignStructure == null ? null : campaignStructure.getCompositeStructureXml();
	}

	public void setCompositeStructureXml(String compositeStructureXml) {
		// Creates the structure on first use so the XML always has a holder; it is saved with the
		// campaign.
		if (campaignStructure == null) {
			campaignStructure = new CampaignStructure();
		}
		campaignStructure.setCompositeStructureXml(compositeStructureXml);
	}

	@Override
	public void deleteSoftly() {
		this.deleted = true;
		this.status = CampaignStatus.DELETED;
	}

	@Override
	public void undoSoftDeletion() {
		// Only the flag is cleared; status is left as it is, so it may still read DELETED.
		this.deleted = false;
	}

	@Override
	public Set<Chain> getNestedChains() {
		// LinkedHashSet keeps the order question, machineConfig, then step campaigns, and drops
		// repeats by equals.
		Set<Chain> components = new LinkedHashSet<>();
		if (question != null) {
			components.add(question);
		}
		if (machineConfig != null) {
			components.add(machineConfig);
		}
		components.addAll(getStepCampaigns());
		return components;
	}

	@Override
	public String getIndexedItemTitle() {
		return title;
	}

	@Override
	public String getIndexedItemDescription() {
		return description;
	}

	/**
	 * The text the quick search matches.
	 */
	@Field(name = "indexedContent")
	public String getIndexedContent() {
		// Nulls are skipped before joining. Title "Sort images" with a null description gives
		// "Sort images"; both null give "".
		return Stream.of(title, description).filter(Objects::nonNull).collect(Collectors.joining(" "));
	}

	@Override
	@Field(name = "typeOrderValue", analyze = Analyze.NO)
	public Integer getTypeOrderValue() {
		return IndexedEntity.super.getTypeOrderValue();
	}

	@Override
	public String getViewIdParamValue() {
		// The uuid, not the numeric id, is what identifies this campaign in a view parameter.
		return uuid;
	}

	/**
	 * The tags of each step, by step index.
	 */
	public Map<Integer, String> getTagsMap() {
		// Keyed by stepIndex in a HashMap: a later map with the same index overwrites the earlier
		// tags, and a null index becomes a null key.
		Map<Integer, String> result = new HashMap<>();
		for (CampaignMap campaignMap : getNonDeletedCampaignMaps()) {
			result.put(campaignMap.getStepIndex(), campaignMap.getTags());
		}
		return result;
	}

	public StepDescription getStepDescription(String campaignUuid) {
		return getStepDescriptionMap().get(campaignUuid);
	}

	public boolean isNewWorkflow() {
		return compositeCampaignVersion == CompositeCampaignVersion.NEW_WORKFLOW;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public boolean isIncludeOriginalData() {
		return includeOriginalData;
	}

	public void setIncludeOriginalData(boolean includeOriginalData) {
		this.includeOriginalData = includeOriginalData;
	}

	public GoldSource getGoldSource() {
		return goldSource;
	}

	public void setGoldSource(GoldSource goldSource) {
		this.goldSource = goldSource;
	}

	public StreamDescription.TimeInterval getStreamTimeInterval() {
		return streamTimeInterval;
	}

	public void setStreamTimeInterval(StreamDescription.TimeInterval streamTimeInterval) {
		this.streamTimeInterval = streamTimeInterval;
	}

	public StreamDescription.ValueType getStreamValueType() {
		return streamValueType;
	}

	public void setStreamValueType(StreamDescription.ValueType streamValueType) {
		this.streamValueType = streamValueType;
	}

	public MachineConfig getMachineConfig() {
		return machineConfig;
	}

	public void setMachineConfig(MachineConfig machineConfig) {
		this.machineConfig = machineConfig;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public ExecutingTypeEnum getExecutingType() {
		return executingType;
	}

	public void setExecutingType(ExecutingTypeEnum executingType) {
		this.executingType = executingType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Question getQuestion() {
		return question;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}

	public String getAutomationDataStoreName() {
		return automationDataStoreName;
	}

	public void setAutomationDataStoreName(String automationDataStoreName) {
		this.automationDataStoreName = automationDataStoreName;
	}

	public CampaignConfiguration getCampaignConfiguration() {
		return campaignConfiguration;
	}

	public void setCampaignConfiguration(CampaignConfiguration campaignConfiguration) {
		this.campaignConfiguration = campaignConfiguration;
	}

	private CampaignConfiguration newConfiguration() {
		// Runs from the field initializer during construction, so every new Campaign, including
		// one JPA builds before it loads a row, starts with a configuration linked back to it.
		CampaignConfiguration configuration = new CampaignConfiguration();
		configuration.setCampaign(this);
		return configuration;
	}

	public boolean isValidWorkflow() {
		return validWorkflow;
	}

	public void setValidWorkflow(boolean validWorkflow) {
		this.validWorkflow = validWorkflow;
	}

	public SortedSet<CampaignMap> getCampaignMaps() {
		return campaignMaps;
	}

	public void setCampaignMaps(SortedSet<CampaignMap> campaignMaps) {
		this.campaignMaps = campaignMaps;
	}

	public String getGoldMapping() {
		return goldMapping;
	}

	public void setGoldMapping(String goldMapping) {
		this.goldMapping = goldMapping;
	}

	public CampaignType getType() {
		return type;
	}

	public void setType(CampaignType type) {
		this.type = type;
	}

	public CampaignStatus getStatus() {
		return status;
	}

	public void setStatus(CampaignStatus status) {
		this.status = status;
	}

	public CampaignStructure getCampaignStructure() {
		return campaignStructure;
	}

	public void setCampaignStructure(CampaignStructure campaignStructure) {
		this.campaignStructure = campaignStructure;
	}

	public CompositeWorkSetting getCompositeWorkSetting() {
		return compositeWorkSetting;
	}

	public void setCompositeWorkSetting(CompositeWorkSetting compositeWorkSetting) {
		this.compositeWorkSetting = compositeWorkSetting;
	}

	public Date getCreatioDate() {
		return creatioDate;
	}

	public void setCreatioDate(Date creatioDate) {
		this.creatioDate = creatioDate;
	}

	public Origination getOrigination() {
		return origination;
	}

	public void setOrigination(Origination origination) {
		this.origination = origination;
	}

	public AutomationConfig getAutomationConfig() {
		return automationConfig;
	}

	public void setAutomationConfig(AutomationConfig automationConfig) {
		this.automationConfig = automationConfig;
	}

	public CompositeCampaignVersion getCompositeCampaignVersion() {
		return compositeCampaignVersion;
	}

	public void setCompositeCampaignVersion(CompositeCampaignVersion compositeCampaignVersion) {
		this.compositeCampaignVersion = compositeCampaignVersion;
	}

	public ChainVersion getVersion() {
		return version;
	}

	public void setVersion(ChainVersion version) {
		this.version = version;
	}

	public Integer getGoldBucketBlockSize() {
		return goldBucketBlockSize;
	}

	public void setGoldBucketBlockSize(Integer goldBucketBlockSize) {
		this.goldBucketBlockSize = goldBucketBlockSize;
	}

	public Campaign getModerationCampaign() {
		return moderationCampaign;
	}

	public void setModerationCampaign(Campaign moderationCampaign) {
		this.moderationCampaign = moderationCampaign;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public FieldSchema getCustomAttributesSchema() {
		return customAttributesSchema;
	}

	public void setCustomAttributesSchema(FieldSchema customAttributesSchema) {
		this.customAttributesSchema = customAttributesSchema;
	}

	public List<BusinessRule> getBusinessRules() {
		return businessRules;
	}

	public void setBusinessRules(List<BusinessRule> businessRules) {
		this.businessRules = businessRules;
	}

	public List<Campaign> getCampaigns() {
		return campaigns;
	}

	public void setCampaigns(List<Campaign> campaigns) {
		this.campaigns = campaigns;
	}

	public String getStepDescription() {
		return stepDescription;
	}

	public void setStepDescription(String stepDescription) {
		this.stepDescription = stepDescription;
	}

	public String getOriginalUuid() {
		return originalUuid;
	}

	public void setOriginalUuid(String originalUuid) {
		this.originalUuid = originalUuid;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isCreateNewTrainingSet() {
		return createNewTrainingSet;
	}

	public void setCreateNewTrainingSet(boolean createNewTrainingSet) {
		this.createNewTrainingSet = createNewTrainingSet;
	}

	public GoldType getGoldType() {
		return goldType;
	}

	public void setGoldType(GoldType goldType) {
		this.goldType = goldType;
	}

	/**
	 * Kept out of XML export, so a campaign's runs are not written with it.
	 */
	@XmlTransient
	public Set<Run> getRuns() {
		return runs;
	}

	public void setRuns(Set<Run> runs) {
		this.runs = runs;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isModeration() {
		return moderation;
	}

	public void setModeration(boolean moderation) {
		this.moderation = moderation;
	}

	public boolean isRequiresData() {
		return requiresData;
	}

	public void setRequiresData(boolean requiresData) {
		this.requiresData = requiresData;
	}

	public Integer getStreamComplexRunThreshold() {
		return streamComplexRunThreshold;
	}

	public void setStreamComplexRunThreshold(Integer streamComplexRunThreshold) {
		this.streamComplexRunThreshold = streamComplexRunThreshold;
	}

	public Long getStreamTimeIntervalValue() {
		return streamTimeIntervalValue;
	}

	public void setStreamTimeIntervalValue(Long streamTimeIntervalValue) {
		this.streamTimeIntervalValue = streamTimeIntervalValue;
	}

	public boolean isWorkSettingBase() {
		return workSettingBase;
	}

	public void setWorkSettingBase(boolean workSettingBase) {
		this.workSettingBase = workSettingBase;
	}

	public boolean isRepeatedGoldBucket() {
		return repeatedGoldBucket;
	}

	public void setRepeatedGoldBucket(boolean repeatedGoldBucket) {
		this.repeatedGoldBucket = repeatedGoldBucket;
	}

	public int getGoldRatio() {
		return goldRatio;
	}

	public void setGoldRatio(int goldRatio) {
		this.goldRatio = goldRatio;
	}

	/**
	 * A new, unsaved copy under a new uuid, with copies of its steps; the step campaigns and rules
	 * are shared with this campaign.
	 */
	@Override
	public Campaign clone() {
		// campaignConfiguration is not set here, so the copy keeps the fresh configuration made by
		// its own initializer, not the source's.
		Campaign copy = new Campaign();
		copy.includeOriginalData = includeOriginalData;
		copy.goldSource = goldSource;
		copy.streamTimeInterval = streamTimeInterval;
		copy.streamValueType = streamValueType;
		copy.machineConfig = machineConfig;
		// A fresh random uuid, while originalUuid below stays the source's value.
		copy.uuid = UUID.randomUUID().toString();
		copy.executingType = executingType;
		copy.title = title;
		copy.question = question;
		copy.automationDataStoreName = automationDataStoreName;
		copy.validWorkflow = validWorkflow;
		// copy.campaignMaps starts as the empty TreeSet from its initializer; each cloned map is
		// re-parented so its foreign key points to the copy.
		if (campaignMaps != null) {
			for (CampaignMap campaignMap : campaignMaps) {
				CampaignMap mapCopy = campaignMap.clone();
				mapCopy.setParent(copy);
				copy.campaignMaps.add(mapCopy);
			}
		} else {
			// A null set in the source stays null in the copy.
			copy.campaignMaps = null;
		}
		copy.goldMapping = goldMapping;
		copy.type = type;
		copy.status = status;
		// The structure is copied rather than shared, since its one-to-one link cascades all
		// operations.
		copy.campaignStructure = campaignStructure == null ? null : campaignStructure.copy();
		copy.compositeWorkSetting = compositeWorkSetting;
		copy.creatioDate = creatioDate;
		copy.origination = origination;
		copy.automationConfig = automationConfig;
		copy.compositeCampaignVersion = compositeCampaignVersion;
		copy.version = version == null ? null : version.copy();
		copy.goldBucketBlockSize = goldBucketBlockSize;
		copy.moderationCampaign = moderationCampaign;
		copy.description = description;
		copy.customAttributesSchema = customAttributesSchema;
		copy.businessRules = businessRules == null ? null : new ArrayList<>(businessRules);
		copy.campaigns = campaigns == null ? null : new ArrayList<>(campaigns);
		copy.stepDescription = stepDescription;
		copy.originalUuid = originalUuid;
		// Copied as is, so a clone of a soft-deleted campaign is soft-deleted too.
		copy.deleted = deleted;
		copy.createNewTrainingSet = createNewTrainingSet;
		copy.goldType = goldType;
		// The new set holds the same Run objects; because this side is inverse, their campaign
		// field still names the source.
		copy.runs = runs == null ? null : new HashSet<>(runs);
		copy.active = active;
		copy.moderation = moderation;
		copy.requiresData = requiresData;
		copy.streamComplexRunThreshold = streamComplexRunThreshold;
		copy.streamTimeIntervalValue = streamTimeIntervalValue;
		copy.workSettingBase = workSettingBase;
		copy.repeatedGoldBucket = repeatedGoldBucket;
		copy.goldRatio = goldRatio;
		return copy;
	}
}
