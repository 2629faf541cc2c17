/*
 * Holds the shared state of one XML import run: a status tracker, the duplicates found together
 * with their force-import flags, the import modes, and maps that translate old ids, names and
 * uuids to new ones. Duplicates arrive through addDuplicates and are indexed by xml import hash,
 * so isAllowForceImport can match an incoming object to a registered duplicate. getDuplicatesList
 * turns them into display beans on first use. The validation message, style class and message
 * token all depend on one check: any failed status, or the hasErrors flag. shouldClone decides
 * which objects get copies, and registerClonedUuid records each copy against its old uuid.
 */
package com.zallero.requester.export.xml.util;

import com.zallero.requester.export.xml.model.WithUuid;
import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.model.AnswerType;
import com.zallero.requester.model.Chain;
import com.zallero.requester.model.CustomQualification;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.Qualification;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.TaskDisplayPriority;
import com.zallero.requester.model.usecase.WorkCategory;
import com.zallero.requester.service.project.dto.CampaignOverwriteChangeSet;
import com.zallero.requester.service.project.dto.MachineConfigConflict;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class XmlImportInfo {

	/**
	 * The import steps record outcomes here through getStatus, and its failed and duplicated
	 * counts drive every validation method below.
	 */
	private final XmlImportStatusWrapper status = new XmlImportStatusWrapper();

	// this var defines whether the objects should be persisted
	private final boolean persistObjects;
	/**
	 * The value is the force-import flag that isAllowForceImport reads, and only Boolean.TRUE
	 * allows a forced import.
	 */
	private final Map<XmlExportImportObject, Boolean> duplicateMap = new HashMap<XmlExportImportObject, Boolean>();

	/**
	 * Keyed by getXmlImportHash, so a later object with the same hash replaces the earlier one,
	 * and only the last one added for a hash is consulted.
	 */
	private final Map<Integer, XmlExportImportObject> duplicateByXmlHashMap = new HashMap<Integer, XmlExportImportObject>();

	private final Class<?> targetClass;

	private PackageImportMode importMode;
	private Long overwrittenCampaignId;

	private Map<String, WithUuid> clonedObjectsWithUuids = new HashMap<>();

	/**
	 * Matched by exact runtime class through contains(getClass()), so a subclass of a listed type
	 * is not excluded.
	 */
	private List<Class<? extends XmlExportImportObject>> excludedFromCloningClasses = Arrays.asList(WorkCategory.class,
			Run.class, AnswerType.class, ExternalDataStore.class, Qualification.class, CustomQualification.class,
			TaskDisplayPriority.class);

	/**
	 * Cache filled on the first getDuplicatesList call; duplicates added after it is non-empty
	 * never reach it.
	 */
	private final List<ImportDuplicationBean> duplicatesList = new ArrayList<ImportDuplicationBean>();
	/**
	 * Set to false here only by getValidationMessage when the file format is invalid, or through
	 * the setter.
	 */
	private boolean allowImportAction = true;

	private boolean importCompleted = false;
	/**
	 * Starts true, so until setHasErrors(false) the format counts as invalid and isNothingImported
	 * returns false.
	 */
	private boolean hasErrors = true;

	private String userName;

	private List<XmlExportImportObject> importedObjects = new ArrayList<>();

	// key is old id, value is new id
	private Map<Long, Long> changedDataStoreIds = new HashMap<>();

	// key is old name, value is new name
	private Map<String, String> changedDataStoreNames = new HashMap<>();

	// key is old automation uuid, value is new automation uuid
	private Map<String, String> changedVersionUuids = new HashMap<>();

	// key is automation uuid, value is object conflict
	private Map<String, MachineConfigConflict> configConflicts = new HashMap<>();

	// key is step uuid, value is chain
	private Map<String, Chain> overwrittenChainIndex = new HashMap<>();

	// key is step uuid, value is chain uuid
	private Map<String, String> overwrittenStepIndex = new HashMap<>();

	private Set<String> deletedStepUuids = new HashSet<>();

	// campaign structure comparison
	private CampaignOverwriteChangeSet overwriteChangeSet;

	private boolean theSameCampaign = false;

	/**
	 * Independent of importMode; automations default to creating new entities even when importMode
	 * is null.
	 */
	private PackageImportMode automationImportMode = PackageImportMode.CREATE_NEW_ENTITIES;

	/**
	 * importMode starts null, so isPackageImport and shouldClone both return false until
	 * setImportMode is called.
	 */
	public <T extends XmlExportImportObject> XmlImportInfo(Class<T> targetClass, boolean persistObjects) {
		this.targetClass = targetClass;
		this.persistObjects = persistObjects;
	}

	/**
	 * @return the status
	 */
	public XmlImportStatusWrapper getStatus() {
		return status;
	}

	public boolean isPersistObjects() {
		return persistObjects;
	}

	public void addDuplicates(Map<XmlExportImportObject, Boolean> duplicatesMap) {
		// putAll overwrites the flag of a key that is already present with the newly supplied
		// value.
		duplicateMap.putAll(duplicatesMap);

		// Index the duplicates by their xml import hash
		for (XmlExportImportObject key : duplicatesMap.keySet()) {
			addDuplicate(key);
		}
	}

	public boolean isAllowForceImport(XmlExportImportObject object) {
		// Returns true only when some object with the same hash was indexed and that indexed
		// object maps to TRUE in duplicateMap; an object added only through addDuplicate yields
		// false.
		XmlExportImportObject xmlObject = duplicateByXmlHashMap.get(object.getXmlImportHash());
		return xmlObject != null && Boolean.TRUE.equals(duplicateMap.get(xmlObject));
	}

	public void addDuplicate(XmlExportImportObject object) {
		duplicateByXmlHashMap.put(object.getXmlImportHash(), object);
	}

	public List<ImportDuplicationBean> getDuplicatesList() {
		// The empty check acts as the cache test, so if every duplicate is skipped the loop runs
		// again on each call and the list stays empty.
		if (duplicatesList.isEmpty()) {
			for (Object entry : duplicateMap.keySet()) {
				XmlExportImportObject xmlExportImportObject = (XmlExportImportObject) entry;
				
				// Non-custom qualifications are left out, so they are neither shown nor counted in
				// the duplicates message.
				if (xmlExportImportObject instanceof Qualification && !((Qualification)xmlExportImportObject).isCustom()) {
					continue;
				}
				
				duplicatesList.add(new ImportDuplicationBean(xmlExportImportObject));
			}
		}

		return duplicatesList;
	}

	public String getValidationMessage() {

		if (isNotValidFileFormat()) {
			// Side effect: asking for the message while the format is invalid disables the import
			// action.
			allowImportAction = false;
			// This text pairs with the category token from getValidationMessagePart2Token, which
			// is returned under the same condition.
			return "Incorrect file format. Please provide a file with ";
		}
		if (status.getDuplicatedObjectsCount() > 0) {
			// The status count decides the branch, but the number printed is the size of the bean
			// list, which skips non-custom qualifications.
			return getDuplicatesList().size() + " object(s) already exist";
		}
		return "OK";
	}

	private boolean isNotValidFileFormat() {
		return status.getFailedObjectsCount() > 0 || hasErrors;
	}

	public String getValidationMessagePart2Token() {
		if (isNotValidFileFormat()) {
			// Returns the message token of the target class category
			return XmlImportCategories.valueOf(targetClass.getSimpleName()).getToken();
		}
		return null;
	}

	/**
	 * Same precedence as getValidationMessage: an invalid format wins over duplicates, and
	 * duplicates win over success.
	 */
	public String getValidationStyleClass() {
		if (isNotValidFileFormat()) {
			return "error-message";
		} else if (status.getDuplicatedObjectsCount() > 0) {
			return "warn-message";
		} else {
			return "success-message";
		}
	}

	public boolean isAllowImportAction() {
		return allowImportAction;
	}

	public void setAllowImportAction(boolean allowImportAction) {
		this.allowImportAction = allowImportAction;
	}

	public boolean isNothingImported() {
		// Only restored statuses do not count, so a persisting run that restored objects but
		// imported none still reports nothing imported.
		return isPersistObjects() && status.getImportedObjectsCount() == 0 && !hasErrors;
	}

	public boolean isImportCompleted() {
		return importCompleted;
	}

	public void setImportCompleted(boolean importCompleted) {
		this.importCompleted = importCompleted;
	}

	/**
	 * Groups are built in a HashMap, so their order is unspecified; within a group, beans keep the
	 * order of getDuplicatesList.
	 */
	public List<List<ImportDuplicationBean>> getDuplicationListForUi() {
		List<List<ImportDuplicationBean>> listForDisplay = new ArrayList<>();

		Map<XmlImportCategories, List<ImportDuplicationBean>> map = new HashMap<>();

		for (ImportDuplicationBean item : getDuplicatesList()) {
			XmlImportCategories category = item.getCategory();
			List<ImportDuplicationBean> list = map.get(category);
			if (list == null) {
				list = new ArrayList<>();
				map.put(category, list);
			}
			list.add(item);
		}

		listForDisplay.addAll(map.values());

		return listForDisplay;
	}

	/**
	 * Reads the cached list directly, so the result is empty until getDuplicatesList has run; it
	 * carries the force-import flags as set on each bean.
	 */
	public Map<XmlExportImportObject, Boolean> getDuplicateMapByDuplicatesList() {
		Map<XmlExportImportObject, Boolean> result = new HashMap<>(duplicatesList.size());

		for (ImportDuplicationBean d : duplicatesList) {
			result.put(d.getObject(), d.isForceImport());
		}

		return result;
	}

	public Map<String, String> getChangedDataStoreNames() {
		return changedDataStoreNames;
	}

	public Map<String, String> getChangedVersionUuids() {
		return changedVersionUuids;
	}

	public Map<String, MachineConfigConflict> getConfigConflicts() {
		return configConflicts;
	}

	public Class getTargetClass() {
		return targetClass;
	}

	public boolean isHasErrors() {
		return hasErrors;
	}

	public void setHasErrors(boolean hasErrors) {
		this.hasErrors = hasErrors;
	}

	public PackageImportMode getImportMode() {
		return importMode;
	}

	public void setImportMode(PackageImportMode importMode) {
		this.importMode = importMode;
	}

	/**
	 * For example, a Run is never cloned, while any other object is cloned only when importMode is
	 * CREATE_NEW_ENTITIES.
	 */
	public boolean shouldClone(XmlExportImportObject object) {

		if (object == null) {
			return false;
		}

		boolean excludedClass = excludedFromCloningClasses.contains(object.getClass());
		boolean packageImport = importMode == PackageImportMode.CREATE_NEW_ENTITIES;

		return packageImport && !excludedClass;
	}

	/**
	 * Registering the same old uuid again is accepted only for an equal object; otherwise
	 * checkArgument throws IllegalArgumentException before the map is changed.
	 */
	public void registerClonedUuid(String oldUuid, WithUuid clonedObject) {
		boolean alreadyCloned = clonedObjectsWithUuids.containsKey(oldUuid);
		if (alreadyCloned) {
			boolean equalsToRegistered = clonedObjectsWithUuids.get(oldUuid).equals(clonedObject);
			Preconditions.checkArgument(equalsToRegistered, "Another object with this UUID '%s' is already cloned",
					oldUuid);
		}

		clonedObjectsWithUuids.put(oldUuid, clonedObject);
	}

	public WithUuid getClonedObject(String originalUuid) {
		return clonedObjectsWithUuids.get(originalUuid);
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * A second change for the same old id replaces the first, and getNewDataStoreId returns null
	 * for an id that was never registered.
	 */
	public void registerDataStoreIdChange(Long oldId, Long newId) {
		changedDataStoreIds.put(oldId, newId);
	}

	public Long getNewDataStoreId(Long oldId) {
		return changedDataStoreIds.get(oldId);
	}

	public Map<Long, Long> getChangedDataStoreIds() {
		return changedDataStoreIds;
	}

	public Map<String, WithUuid> getClonedObjectsWithUuids() {
		return clonedObjectsWithUuids;
	}

	/**
	 * This list is kept apart from the status tracker's imported set and is filled only through
	 * this method.
	 */
	public void addImportedObject(XmlExportImportObject obj) {
		importedObjects.add(obj);
	}

	public List<XmlExportImportObject> getImportedObjects() {
		return importedObjects;
	}

	public Long getOverwrittenCampaignId() {
		return overwrittenCampaignId;
	}

	public void setOverwrittenCampaignId(Long overwrittenCampaignId) {
		this.overwrittenCampaignId = overwrittenCampaignId;
	}

	@Override
	public String toString() {
		return "XmlImportInfo [persistObjects=" + persistObjects + ", importMode=" + importMode + ", hasErrors="
				+ hasErrors + "]";
	}

	public Map<String, Chain> getOverwrittenChainIndex() {
		return overwrittenChainIndex;
	}

	/**
	 * Replaces the map reference, so a map obtained earlier from the getter is no longer the one
	 * this object uses.
	 */
	public void setOverwrittenChainIndex(Map<String, Chain> overwrittenChainIndex) {
		this.overwrittenChainIndex = overwrittenChainIndex;
	}

	public Map<String, String> getOverwrittenStepIndex() {
		return overwrittenStepIndex;
	}

	public void setOverwrittenStepIndex(Map<String, String> overwrittenStepIndex) {
		this.overwrittenStepIndex = overwrittenStepIndex;
	}

	public Set<String> getDeletedStepUuids() {
		return deletedStepUuids;
	}

	public void setDeletedStepUuids(Set<String> deletedStepUuids) {
		this.deletedStepUuids = deletedStepUuids;
	}

	public boolean isPackageImport() {
		// Any non-null mode counts as a package import, whichever value it has.
		return importMode != null;
	}

	public CampaignOverwriteChangeSet getOverwriteChangeSet() {
		return overwriteChangeSet;
	}

	public void setOverwriteChangeSet(CampaignOverwriteChangeSet overwriteChangeSet) {
		this.overwriteChangeSet = overwriteChangeSet;
	}

	public boolean isTheSameCampaign() {
		return theSameCampaign;
	}

	public void setTheSameCampaign(boolean theSameCampaign) {
		this.theSameCampaign = theSameCampaign;
	}

	public PackageImportMode getAutomationImportMode() {
		return automationImportMode;
	}

	public void setAutomationImportMode(PackageImportMode automationImportMode) {
		this.automationImportMode = automationImportMode;
	}

}
