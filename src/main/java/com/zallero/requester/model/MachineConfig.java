/*
 * Stores a bot configuration of a machine step, as a Chain entity. It holds raw and JSON content,
 * JSON parameters, its source and source type, a template, a work setting, answers, options, and
 * other configs it includes. getNestedChains() reports the template and the included configs as
 * the chains nested in this one, and includeConfig() adds to the same included set. clone() makes
 * an unsaved copy with a new random uuid. Its collections are new instances that hold the same
 * elements, and its single references are shared. An inclusion code equal to the uuid is moved to
 * the new uuid.
 */
package com.zallero.requester.model;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.model.enums.MachineWorkSettingType;
import com.zallero.requester.model.machine.MachineConfigBundle;
import com.zallero.requester.model.machine.MachineConfigSourceType;
import com.zallero.requester.model.usecase.MachineWorkSetting;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A bot configuration of a machine step.
 */
@Entity
public class MachineConfig extends Chain implements XmlExportImportObject, IncludableBotConfig, Cloneable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(columnDefinition = "LONGTEXT")
	private String jsonContent;

	@Enumerated(EnumType.STRING)
	private MachineConfigSourceType sourceType;

	@ManyToOne(fetch = FetchType.LAZY)
	private MachineConfigBundle bundle;

	@ManyToOne(fetch = FetchType.LAZY)
	private Template template;

	@ManyToOne(fetch = FetchType.LAZY)
	private MachineWorkSetting machineWorkSetting;

	/**
	 * A self-referencing many-to-many with no cascade, so included configs must be saved on their
	 * own. Being a Set, it holds an element at most once by its equals.
	 */
	@ManyToMany
	private Set<MachineConfig> includedConfigs = new HashSet<>();

	private String uuid;

	/**
	 * Set when the object is created, so a new config starts with a version object. setVersion can
	 * still store null, which is why clone() checks for it.
	 */
	@Embedded
	private ChainVersion version = new ChainVersion();

	@Column(columnDefinition = "LONGTEXT")
	private String content;

	@Column(columnDefinition = "LONGTEXT")
	private String jsonParams;

	@Enumerated(EnumType.STRING)
	private MachineWorkSettingType machineWorkSettingType;

	/**
	 * Inverse side: MachineConfigOption.machineConfig owns the link. Adding an option to this list
	 * alone writes no foreign key, so the option's own field must be set as well.
	 */
	@OneToMany(mappedBy = "machineConfig")
	private List<MachineConfigOption> options = new ArrayList<>();

	private String sourceName;

	private String name;

	/**
	 * A join table links answers to configs, with no cascade. As a List it can hold the same
	 * answer more than once.
	 */
	@ManyToMany
	private List<Answer> answers = new ArrayList<>();

	private String inclusionCode;

	private String gavc;

	@ManyToOne(fetch = FetchType.LAZY)
	private MachineCampaignSource source;

	private String accountUUID;

	/**
	 * Mapped as a full timestamp, with both date and time, not a date only.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date creationDate;

	private boolean deleted;

	@Column(columnDefinition = "LONGTEXT")
	private String description;

	/**
	 * Adds to the live set held by this entity. The change is written when the entity is saved or
	 * flushed, and a config already in the set is not added again.
	 */
	public void includeConfig(MachineConfig config) {
		includedConfigs.add(config);
	}

	@Override
	public Set<Chain> getNestedChains() {
		// A LinkedHashSet keeps the insertion order, so the template comes first and the included
		// configs follow in the HashSet's own order. Example: template T and included configs A
		// and B give T, then A and B in unspecified order. With no template, only the included
		// configs are returned.
		Set<Chain> components = new LinkedHashSet<>();
		if (template != null) {
			components.add(template);
		}
		components.addAll(includedConfigs);
		return components;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getJsonContent() {
		return jsonContent;
	}

	public void setJsonContent(String jsonContent) {
		this.jsonContent = jsonContent;
	}

	public MachineConfigSourceType getSourceType() {
		return sourceType;
	}

	public void setSourceType(MachineConfigSourceType sourceType) {
		this.sourceType = sourceType;
	}

	public MachineConfigBundle getBundle() {
		return bundle;
	}

	public void setBundle(MachineConfigBundle bundle) {
		this.bundle = bundle;
	}

	public Template getTemplate() {
		return template;
	}

	public void setTemplate(Template template) {
		this.template = template;
	}

	public MachineWorkSetting getMachineWorkSetting() {
		return machineWorkSetting;
	}

	public void setMachineWorkSetting(MachineWorkSetting machineWorkSetting) {
		this.machineWorkSetting = machineWorkSetting;
	}

	public Set<MachineConfig> getIncludedConfigs() {
		return includedConfigs;
	}

	public void setIncludedConfigs(Set<MachineConfig> includedConfigs) {
		this.includedConfigs = includedConfigs;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public ChainVersion getVersion() {
		return version;
	}

	public void setVersion(ChainVersion version) {
		this.version = version;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getJsonParams() {
		return jsonParams;
	}

	public void setJsonParams(String jsonParams) {
		this.jsonParams = jsonParams;
	}

	public MachineWorkSettingType getMachineWorkSettingType() {
		return machineWorkSettingType;
	}

	public void setMachineWorkSettingType(MachineWorkSettingType machineWorkSettingType) {
		this.machineWorkSettingType = machineWorkSettingType;
	}

	public List<MachineConfigOption> getOptions() {
		return options;
	}

	public void setOptions(List<MachineConfigOption> options) {
		this.options = options;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Answer> getAnswers() {
		return answers;
	}

	public void setAnswers(List<Answer> answers) {
		this.answers = answers;
	}

	public String getInclusionCode() {
		return inclusionCode;
	}

	public void setInclusionCode(String inclusionCode) {
		this.inclusionCode = inclusionCode;
	}

	public String getGavc() {
		return gavc;
	}

	public void setGavc(String gavc) {
		this.gavc = gavc;
	}

	public MachineCampaignSource getSource() {
		return source;
	}

	public void setSource(MachineCampaignSource source) {
		this.source = source;
	}

	public String getAccountUUID() {
		return accountUUID;
	}

	public void setAccountUUID(String accountUUID) {
		this.accountUUID = accountUUID;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * A new, unsaved copy under a new uuid; an inclusion code that stands for the uuid follows it,
	 * so the copy does not claim the inclusion code of this config.
	 */
	@Override
	public MachineConfig clone() {
		// No id is copied, so saving the copy inserts a new row instead of updating this one.
		MachineConfig copy = new MachineConfig();
		copy.jsonContent = jsonContent;
		copy.sourceType = sourceType;
		copy.bundle = bundle;
		copy.template = template;
		copy.machineWorkSetting = machineWorkSetting;
		// New collection instances, so adding to or removing from the copy's collections leaves
		// this config's untouched. The elements themselves are shared.
		copy.includedConfigs = includedConfigs == null ? null : new HashSet<>(includedConfigs);
		// Each call draws a fresh random uuid, so each clone gets a uuid of its own.
		copy.uuid = UUID.randomUUID().toString();
		copy.version = version == null ? null : version.copy();
		copy.content = content;
		copy.jsonParams = jsonParams;
		copy.machineWorkSettingType = machineWorkSettingType;
		// Only the list is new. Each option's machineConfig still points at this config, and that
		// field is the side that owns the link.
		copy.options = options == null ? null : new ArrayList<>(options);
		copy.sourceName = sourceName;
		copy.name = name;
		copy.answers = answers == null ? null : new ArrayList<>(answers);
		// Example: with uuid "u1" and inclusionCode "u1", the copy's code becomes its new uuid.
		// With inclusionCode "c7", or with uuid null, the code is copied unchanged.
		copy.inclusionCode = uuid != null && uuid.equals(inclusionCode) ? copy.uuid : inclusionCode;
		copy.gavc = gavc;
		copy.source = source;
		copy.accountUUID = accountUUID;
		// The same Date object, not a new timestamp for the copy. The deleted flag is copied too.
		copy.creationDate = creationDate;
		copy.deleted = deleted;
		copy.description = description;
		return copy;
	}
}
