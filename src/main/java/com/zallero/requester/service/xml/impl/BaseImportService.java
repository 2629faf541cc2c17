/*
 * Imports objects read from an XML package, deciding for each one whether to reuse a stored
 * entity, clone it under a new identity, or hand it to a type-specific element import service.
 * importObjectWithCheck is the entry point. In CREATE_NEW_ENTITIES mode it first consults the
 * per-import clone registry and the stored chain versions, then may clone the object. In every
 * mode it then searches for a stored duplicate through fields annotated CheckForEquals, copies
 * identity from any duplicate, and dispatches by Hibernate class to the registered
 * IElementImportService. The element service map, filled at injection, is shared by dispatch and
 * post-clone processing, while the XmlImportInfo passed through carries the mode, force rules,
 * status wrapper and the packaged-UUID-to-clone registry across recursive calls.
 */
package com.zallero.requester.service.xml.impl;

import com.zallero.requester.export.xml.annotation.CheckForEquals;
import com.zallero.requester.export.xml.annotation.UseForDescription;
import com.zallero.requester.export.xml.model.WithUuid;
import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.util.PackageImportMode;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatus;
import com.zallero.requester.export.xml.util.XmlImportStatusWrapper;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AnswerType;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.Chain;
import com.zallero.requester.model.CustomQualification;
import com.zallero.requester.model.FieldSchema;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.SoftDeletable;
import com.zallero.requester.model.configuration.CampaignConfiguration;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.usecase.AbstractWorkSetting;
import com.zallero.requester.model.usecase.CompositeWorkSetting;
import com.zallero.requester.service.campaign.ICampaignMapService;
import com.zallero.requester.service.project.IChainService;
import com.zallero.requester.service.usecase.IMachineConfigService;
import com.zallero.requester.service.xml.IElementImportService;
import com.zallero.requester.service.xml.ImportLog;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.requester.util.ChainUtils;
import com.zallero.utils.UUIDUtils;
import com.zallero.dorsadex.repository.project.IChainRepository;
import com.zallero.dorsadex.repository.xml.IXmlImporterRepository;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseImportService {
    private static final Logger logger = LoggerFactory.getLogger(BaseImportService.class);
    public static final String MESSAGE_PERSIST_OBJECTS_FALSE = "persistObjects=false";
    private static final String DETAILS_SEPARATOR = ", ";
    private static final String DUPLICATE_MESSAGE = "Duplicated %s.";
    /**
     * Filled by getMessageDetails with the simple class name, the UseForDescription values and the
     * CheckForEquals field names, e.g. "BusinessRule (name: X) by fields: name, ruleType".
     */
    private static final String MESSAGE_DETAILS_STANDARD = "%s (%s) by fields: %s";
    private static final String RESTORE_MESSAGE = "Restored %s.";

    @Autowired
    protected ICampaignMapService campaignMapService;
    @Autowired
    protected IChainRepository chainRepository;
    @Autowired
    protected IChainService chainService;
    @Autowired
    protected IXmlImporterRepository importerRepository;
    @Autowired
    protected IMachineConfigService machineConfigService;
    /**
     * Keyed by the class each service reports; lookups go through Hibernate.getClass so proxies
     * resolve to their entity class, and a later put for the same class replaces the earlier
     * service.
     */
    private Map<Class, IElementImportService> elementImportServiceMap = new HashMap<Class, IElementImportService>();
    @Autowired
    private ImportLog importLog;

    @Autowired
    public void setElementsImportService(List<IElementImportService> elementImportServices) {
        for (IElementImportService service : elementImportServices) {
            this.elementImportServiceMap.put(service.getImportClass(), service);
        }
        if (this instanceof IElementImportService) { // Because the Service base
                                                     // class itself is an
                                                     // elementService
            IElementImportService eis = (IElementImportService) this;
            this.elementImportServiceMap.put(eis.getImportClass(), eis);
        }
    }

    /**
     * Returns the status of the stored, reused or newly imported entity standing for xmlObject;
     * parentForceImported makes this object force-imported whatever its own force rules say.
     */
    protected XmlImportStatus importObjectWithCheck(XmlExportImportObject xmlObject, XmlImportInfo forceImportInfo, boolean parentForceImported) {
        boolean includedConfig = false;
        PackageImportMode importMode = forceImportInfo.getImportMode();
        String originalUuid = null;
        String sourceObjectDescr = ImportLog.getObjectDescriptionForLog(xmlObject);
        // Only this mode consults the clone registry, reuses chain versions and may create copies;
        // other modes go straight to duplicate detection.
        if (importMode == PackageImportMode.CREATE_NEW_ENTITIES) {
            if (xmlObject instanceof WithUuid) {
                // If the same packaged UUID was already cloned earlier in this import, that clone
                // is returned as a duplicate, so an object referenced from several parents is
                // created once.
                final WithUuid registeredObject = forceImportInfo.getClonedObject(((WithUuid) xmlObject).getUuid());
                if (registeredObject != null) {
                    return new XmlImportStatusWrapper().duplicated((XmlExportImportObject) registeredObject);
                }
            }
            // For chains, a stored version that is still current is reused; its UUID is registered
            // so later references to the packaged UUID resolve to it.
            XmlImportStatus existingVersion = findTheSameVersionInChain(xmlObject);
            if (existingVersion != null) {
                if (xmlObject instanceof WithUuid) {
                    WithUuid object = (WithUuid) existingVersion.getObject();
                    final String uuid = ((WithUuid) xmlObject).getUuid();
                    forceImportInfo.registerClonedUuid(uuid, object);
                }
                return existingVersion;
            }

            boolean shouldClone = forceImportInfo.shouldClone(xmlObject);
            if (xmlObject instanceof MachineConfig) {
                MachineConfig config = (MachineConfig) xmlObject;
                // A config whose inclusion code is not a UUID is an inclusion config: it is not
                // cloned, and it is always force-imported through the forceImport flag below.
                includedConfig = isIncludedConfig(config);
                logger.debug("Config '{}' is inclusion one (code '{}') so its cloning skipped", config.getUuid(), config.getInclusionCode());
            }
            shouldClone &= !includedConfig;

            if (shouldClone) {
                XmlExportImportObject clonedObject = cloneObject(xmlObject, forceImportInfo);
                String clonedObjectDescr = ImportLog.getObjectDescriptionForLog(clonedObject);
                importLog.logInfo(logger, "Cloned packaged object '%s' to '%s'", sourceObjectDescr, clonedObjectDescr);
                if (xmlObject instanceof WithUuid) {
                    String uuid = ((WithUuid) xmlObject).getUuid();
                    // The packaged UUID is kept so the imported clone can be registered under it
                    // once the element service has run.
                    originalUuid = uuid;
                }
                if (clonedObject == null) {
                    return forceImportInfo.getStatus().failed("Failed to clone XmlObject=[" + xmlObject.getClass().getSimpleName() + "]");
                }
                xmlObject = clonedObject;
            }
            // Earlier versions of the same chain are marked as not last before this one is
            // imported; blank work settings are left alone.
            updateNotLastVersionsInChain(xmlObject);
        }
        XmlImportStatus duplicateStatus = getDuplicateStatus(xmlObject, forceImportInfo);
        boolean sameVersion = false;
        if (xmlObject instanceof Chain && duplicateStatus != null) {
            String packageVersion = ((Chain) xmlObject).getVersion().getVersionUuid();
            String existingVersion = ((Chain) duplicateStatus.getObject()).getVersion().getVersionUuid();
            // A stored chain with the same version UUID is kept as is, even when force import is
            // on.
            sameVersion = packageVersion.equals(existingVersion);
        }
        boolean forceImport = parentForceImported || forceImportInfo.isAllowForceImport(xmlObject) || includedConfig;
        if (duplicateStatus != null) {
            String existingObjectDescr = ImportLog.getObjectDescriptionForLog(duplicateStatus.getObject());
            // A plain DUPLICATE is reused unless forced; a RESTORED status always falls through to
            // re-import and turns force import on at the end of this block.
            if ((!forceImport && duplicateStatus.getStatus() == XmlImportStatus.Status.DUPLICATE) || sameVersion) {
                importLog.logInfo(logger, "Using existing object '%s' for packaged one '%s'", existingObjectDescr, sourceObjectDescr);
                return duplicateStatus;
            }
            // These copy state held only by the stored entity (campaign configuration, a human
            // campaign's question id, qualification licenses) into the packaged object before it
            // takes over the stored identity.
            initCampaignConfigurationIfNeed(xmlObject, duplicateStatus);
            initCampaignQuestionIdIfNeed(xmlObject, duplicateStatus);
            loadQualificationLicenses(xmlObject, duplicateStatus);
            // The packaged object adopts the stored entity's id, and UUID or inclusion code where
            // present, so it carries the duplicate's identity into the element service.
            xmlObject.setId(duplicateStatus.getObject().getId());
            if (xmlObject instanceof WithUuid) {
                ((WithUuid) xmlObject).setUuid(((WithUuid) duplicateStatus.getObject()).getUuid());
            }
            if (xmlObject instanceof MachineConfig) {
                ((MachineConfig) xmlObject).setInclusionCode(((MachineConfig) duplicateStatus.getObject()).getInclusionCode());
            }
            forceImport = forceImport || duplicateStatus.getStatus() == XmlImportStatus.Status.RESTORED;
        }

        // Hibernate.getClass unwraps a proxy so the map lookup finds the service registered for
        // the entity class.
        Class objectClass = Hibernate.getClass(xmlObject);
        IElementImportService importElementService = this.elementImportServiceMap.get(objectClass);
        XmlImportStatus result;
        if (importElementService != null) {
            result = importElementService.importObject(xmlObject, forceImportInfo, forceImport);
            // Here xmlObject is the clone; registering the result under the packaged UUID lets
            // later references in this import find it through the registry check at the start.
            if (originalUuid != null && xmlObject instanceof WithUuid) {
                forceImportInfo.registerClonedUuid(originalUuid, (WithUuid) result.getObject());
            }
        } else {
            String message = "Unable to convert XmlObject=[" + xmlObject.getClass().getSimpleName() + "] to any applicable class.";
            logger.debug(message);
            result = forceImportInfo.getStatus().failed(message);
        }
        return result;
    }

    /**
     * Replaces each answer in the caller's list, in order, with its imported counterpart, then
     * rebuilds parent links among the imported instances.
     */
    protected void restoreParentRelationsAndImport(List<Answer> questionAnswers, XmlImportInfo forceImportInfo, boolean parentForceImported) {
        List<Answer> answers = new ArrayList<>(questionAnswers);
        // The caller's list is emptied and refilled, so the copy drives the loop and the list ends
        // with the same size and order.
        questionAnswers.clear();
        for (Answer answer : answers) {
            XmlImportStatus importStatus = importObjectWithCheck(answer, forceImportInfo, parentForceImported);
            Answer importedAnswer = (Answer) importStatus.getObject();
            questionAnswers.add(importedAnswer);
        }
        AnswerUtils.restoreParentRelationship(questionAnswers);
    }

    /**
     * Method searches for stored object that is to be duplicate one for given
     * <code>xmlObject</code>.<br>
     * Returns the duplicate status if a duplicate was found, and <code>null</code>
     * otherwise. In the latter case <code>xmlObject</code> is to be saved since
     * it is unique.
     *
     * @param xmlObject object to check
     * @param importContext current import context
     * @return status of the found duplicate, or <code>null</code>
     */
    protected XmlImportStatus getDuplicateStatus(XmlExportImportObject xmlObject, XmlImportInfo importContext) {
        XmlImportStatusWrapper status = importContext.getStatus();
        // Chains are first matched through chainService; only when that finds nothing does the
        // annotation-based search run.
        if (xmlObject instanceof Chain) {
            XmlImportStatus overwrittenChain = getXmlImportStatus((Chain) xmlObject);
            if (overwrittenChain != null) {
                return overwrittenChain;
            }
        }
        return getXmlImportStatus(xmlObject, status);
    }

    /**
     * Collects fields from the object's class and its direct superclass only, so annotations on
     * fields further up the hierarchy are not seen.
     */
    private XmlImportStatus getXmlImportStatus(XmlExportImportObject xmlObject,
            XmlImportStatusWrapper status) {
        Field[] classDeclaredFields = xmlObject.getClass().getDeclaredFields();
        Field[] superclassDeclaredFields = xmlObject.getClass().getSuperclass().getDeclaredFields();
        Field[] declaredFields = ArrayUtils.addAll(classDeclaredFields, superclassDeclaredFields);
        if (declaredFields == null) {
            return null;
        }
        List<String> excludeProperties = new LinkedList<String>();
        List<String> includeProperties = new LinkedList<String>();
        List<String> descriptionFields = new LinkedList<String>();
        for (Field declaredField : declaredFields) {
            boolean needToCheckField = false;
            Annotation[] annotations = declaredField.getAnnotations();
            if (annotations != null) {
                String fieldName = declaredField.getName();
                for (Annotation annotation : annotations) {
                    // A field marked CheckForEquals joins the match set; every other field,
                    // including those marked only UseForDescription, is excluded from the example
                    // query.
                    if (annotation instanceof CheckForEquals) {
                        needToCheckField = true;
                    } else if (annotation instanceof UseForDescription) {
                        Object property;
                        try {
                            // Read through the bean getter, so a UseForDescription field without
                            // an accessible getter aborts the import with a RuntimeException.
                            property = PropertyUtils.getProperty(xmlObject, fieldName);
                        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                            throw new RuntimeException(e);
                        }
                        descriptionFields.add(fieldName + ": " + property);
                    }
                }
                if (needToCheckField) {
                    includeProperties.add(fieldName);
                } else {
                    excludeProperties.add(fieldName);
                }
            }
        }
        return getDuplicateStatus(xmlObject, status, excludeProperties, includeProperties, descriptionFields);
    }

    private XmlImportStatus getXmlImportStatus(Chain xmlObject) {
        // A stored chain found by chainService is reported as a duplicate with a fresh status
        // wrapper, not the import context's one.
        Chain existingVersion = chainService.findExistingEntity(xmlObject);
        if (existingVersion != null) {
            logger.debug("Found existing component by version UUID {}", ChainUtils.toString(xmlObject));
            return new XmlImportStatusWrapper().duplicated(existingVersion);
        }
        return null;
    }

    /**
     * Gives the setting a fresh public id when a different stored setting already uses it; a null
     * match or the same entity leaves it unchanged, and the match's id must be non-null.
     */
    protected void initSettingPublicId(AbstractWorkSetting abstractWorkSetting, AbstractWorkSetting samePublicIdSetting) {
        if (samePublicIdSetting != null && !samePublicIdSetting.getId().equals(abstractWorkSetting.getId())) {
            String uuid = UUIDUtils.generateUUID();
            logger.debug("Found existing setting with UUID {}, generated new one {}", abstractWorkSetting.getPublicId(), uuid);
            abstractWorkSetting.setPublicId(uuid);
        }
    }

    /**
     * Returns null for a null scheme; otherwise the scheme reused or imported by
     * importObjectWithCheck.
     */
    protected FieldSchema importWorkSpacePreviewScheme(FieldSchema wspSchema, XmlImportInfo forceImportInfo, boolean parentForceImported) {
        if (wspSchema != null) {
            String schemeDescr = ImportLog.getObjectDescriptionForLog(wspSchema);
            importLog.logInfo(logger, "Importing WorkSpace preview scheme '%s'", schemeDescr);
            XmlImportStatus schemaStatus = importObjectWithCheck(wspSchema, forceImportInfo, parentForceImported);
            return (FieldSchema) schemaStatus.getObject();
        }
        return null;
    }

    /**
     * Reuses a stored chain with the same version unless updateTimestamps returns true, which the
     * code treats as stale, then returns null so a new component is created.
     */
    private XmlImportStatus findTheSameVersionInChain(XmlExportImportObject xmlObject) {
        if (xmlObject instanceof Chain) {
            Chain chainObject = (Chain) xmlObject;
            Chain existingVersion = chainRepository.findSameVersion(chainObject);
            String chainStr = ChainUtils.toString(chainObject);
            if (existingVersion != null) {
                if (!existingVersion.updateTimestamps()) {
                    logger.debug("Found existing component {}", chainStr);
                    String objectDescr = ImportLog.getObjectDescriptionForLog(xmlObject);
                    importLog.addMessage("Using existing chain version of '%s' on instance", objectDescr);
                    return new XmlImportStatusWrapper().duplicated(existingVersion);
                } else {
                    logger.debug("Chain '{}' is stale on instance. So after update new component will be created", chainStr);
                    importLog.addMessage("Updated stale existing version '%s'", chainStr);
                }
            } else {
                logger.debug("Component {} will be created", chainStr);
            }
        }
        return null;
    }

    private boolean isIncludedConfig(MachineConfig config) {
        // An inclusion code in the 8-4-4-4-12 hex UUID form marks an ordinary config; anything
        // else, e.g. "BASE_CFG", is an inclusion config. A null inclusion code throws
        // NullPointerException.
        String uuidRegex = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";
        return !config.getInclusionCode().matches(uuidRegex);
    }

    /**
     * Reuses a clone already registered for the same UUID; otherwise campaigns get a
     * campaign-specific copy and other objects a generic clone. A non-Cloneable object yields
     * null.
     */
    private XmlExportImportObject cloneObject(XmlExportImportObject xmlObject, XmlImportInfo forceImportInfo) {
        XmlExportImportObject clonedObject = null;
        boolean alreadyCloned = false;
        if (xmlObject instanceof WithUuid) {
            String originalUuid = ((WithUuid) xmlObject).getUuid();
            WithUuid alreadyClonedObject = forceImportInfo.getClonedObject(originalUuid);
            if (alreadyClonedObject != null) {
                clonedObject = (XmlExportImportObject) alreadyClonedObject;
                alreadyCloned = true;
            }
        }
        if (!alreadyCloned) {
            if (xmlObject instanceof Campaign) {
                clonedObject = cloneCampaign((Campaign) xmlObject);
            } else {
                clonedObject = clone(xmlObject);
            }
            logger.debug("Cloned {}", clonedObject);
        }
        // Runs for reused clones too: the clone keeps the source's chain UUID, version UUID and
        // modification time, and is marked last in chain unless it is a composite work setting.
        if (xmlObject instanceof Chain) {
            Chain chainSource = (Chain) xmlObject;
            Chain chainClone = (Chain) clonedObject;
            chainClone.getVersion().setChainUuid(chainSource.getVersion().getChainUuid());
            chainClone.getVersion().setLastModified(chainSource.getVersion().getLastModified());
            chainClone.getVersion().setVersionUuid(chainSource.getVersion().getVersionUuid());
            chainClone.getVersion().setLastInChain(!(xmlObject instanceof CompositeWorkSetting));
        }
        IElementImportService<?> elementImportService = this.elementImportServiceMap.get(Hibernate.getClass(xmlObject));
        if (elementImportService != null) {
            // Lets the type-specific service adjust the clone against its source; a missing
            // service is only logged.
            elementImportService.processClonedObject(xmlObject, clonedObject);
        } else {
            logger.info("No element import service was found for class " + Hibernate.getClass(xmlObject).getName());
        }
        return clonedObject;
    }

    private void updateNotLastVersionsInChain(Object xmlObject) {
        if (xmlObject instanceof Chain) {
            // Blank work settings skip the version update.
            if (xmlObject instanceof AbstractWorkSetting && ((AbstractWorkSetting) xmlObject).isBlank()) {
                return;
            }
            this.importerRepository.updateNotLastVersions((Chain) xmlObject);
        }
    }

    private XmlImportStatus getDuplicateStatus(XmlExportImportObject xmlObject,
            XmlImportStatusWrapper status, List<String> excludeProperties, List<String> includeProperties, List<String> descriptionFields) {
        XmlImportStatus result = null;
        // The example query runs only when at least one CheckForEquals field exists; with none,
        // the object is treated as unique and null is returned.
        if (CollectionUtils.isNotEmpty(includeProperties)) {
            List<XmlExportImportObject> byExample = importerRepository.findByExample(xmlObject, excludeProperties);
            if (CollectionUtils.isNotEmpty(byExample)) {
                // Business rules whose rule type allows duplicate names are imported as new even
                // when a match exists.
                if (xmlObject instanceof BusinessRule) {
                    BusinessRule br = (BusinessRule) xmlObject;
                    if (br.getRuleType().isDuplicationNameAvaliableOnImport()) {
                        return null;
                    }
                } else if (xmlObject instanceof AnswerType) {
                    // Each matched answer type gets the packaged answer type group copied onto it
                    // before being reported as a duplicate.
                    for (XmlExportImportObject object : byExample) {
                        ((AnswerType) object).setAnswerTypeGroup(((AnswerType) xmlObject).getAnswerTypeGroup());
                    }
                }
                String message = getMessageDetails(xmlObject, descriptionFields, includeProperties);
                result = getDuplicateStatus(byExample, message, status);
            } else if (xmlObject instanceof MachineConfig) {
                MachineConfig machineConfig = (MachineConfig) xmlObject;
                XmlExportImportObject byInclusionCode = machineConfigService.getByInclusionCode(machineConfig.getInclusionCode());
                if (byInclusionCode != null) {
                    String message = getMessageDetails(xmlObject, descriptionFields,
                            Collections.singletonList("inclusionCode"));
                    result = getDuplicateStatus(Collections.singletonList(byInclusionCode), message, status);
                }
            }
        }
        return result;
    }

    private XmlImportStatus getDuplicateStatus(List<XmlExportImportObject> objects,
            String message,
            XmlImportStatusWrapper status) {
        // Only the first match is used, in the order findByExample returns them.
        XmlExportImportObject originalObject = objects.get(0);
        XmlImportStatus result;
        if (originalObject instanceof SoftDeletable) {
            result = importSoftDeletableObject(message, status, originalObject);
        } else {
            result = status.duplicated(originalObject, String.format(DUPLICATE_MESSAGE, message));
        }
        return result;
    }

    private void initCampaignConfigurationIfNeed(XmlExportImportObject xmlObject, XmlImportStatus duplicateStatus) {
        if (xmlObject instanceof Campaign) {
            // The packaged campaign takes over the stored campaign's configuration object.
            CampaignConfiguration existingConfiguration = ((Campaign) duplicateStatus.getObject()).getCampaignConfiguration();
            ((Campaign) xmlObject).setCampaignConfiguration(existingConfiguration);
        }
    }

    private void initCampaignQuestionIdIfNeed(XmlExportImportObject xmlObject, XmlImportStatus duplicateStatus) {
        // Only HUMAN campaigns take the stored question id; both campaigns must then have a
        // question, otherwise a NullPointerException follows.
        if (xmlObject instanceof Campaign && ((Campaign) xmlObject).getExecutingType() == ExecutingTypeEnum.HUMAN) {
            Campaign c = (Campaign) xmlObject;
            Long existingQuestionId = ((Campaign) duplicateStatus.getObject()).getQuestion().getId();
            c.getQuestion().setId(existingQuestionId);
        }
    }

    private void loadQualificationLicenses(XmlExportImportObject xmlObject, XmlImportStatus duplicateStatus) {
        if (xmlObject instanceof CustomQualification) {
            CustomQualification importedQual = (CustomQualification) xmlObject;
            CustomQualification duplicatedQual = (CustomQualification) duplicateStatus.getObject();
            // Stored licenses are appended to the packaged qualification's own, so both sets end
            // up on the imported object.
            importedQual.getQualificationLicenses().addAll(duplicatedQual.getQualificationLicenses());
        }
    }

    private XmlImportStatus importSoftDeletableObject(String message, XmlImportStatusWrapper status,
            XmlExportImportObject originalObject) {
        SoftDeletable softDeletable = (SoftDeletable) originalObject;
        // An inactive custom qualification takes the same path as a deleted object and gets a
        // RESTORED status.
        boolean inactiveQual = originalObject instanceof CustomQualification && !((CustomQualification) originalObject).isActive();
        XmlImportStatus result;
        if (softDeletable.isDeleted() || inactiveQual) {
            result = importSoftlyDeletedObject(message, status, originalObject, softDeletable);
        } else {
            result = status.duplicated(originalObject, String.format(DUPLICATE_MESSAGE, message));
        }
        return result;
    }

    private XmlImportStatus importSoftlyDeletedObject(String message, XmlImportStatusWrapper status,
            XmlExportImportObject originalObject, SoftDeletable softDeletable) {
        XmlImportStatus result;
        if (originalObject instanceof CustomQualification) {
            // Only custom qualifications have undoSoftDeletion called here; for other types only
            // the RESTORED status is returned, which makes the caller force-import them.
            softDeletable.undoSoftDeletion();
            result = status.restored(originalObject, String.format(RESTORE_MESSAGE, message));
        } else {
            result = status.restored(originalObject, String.format(RESTORE_MESSAGE, message));
        }
        return result;
    }

    private XmlExportImportObject clone(XmlExportImportObject sourceObject) {
        XmlExportImportObject clonedObject = null;
        if (sourceObject instanceof Cloneable) {
            // ObjectUtils.clone invokes the object's own clone method; the result is null for
            // non-Cloneable objects, which the caller reports as a failed clone.
            clonedObject = ObjectUtils.clone(sourceObject);
            if (sourceObject instanceof WithUuid) {
                WithUuid objectWithUuid = ((WithUuid) clonedObject);
                // A UUID is generated only when the clone has none; a clone that kept a UUID from
                // its source keeps it.
                if (objectWithUuid.getUuid() == null) {
                    objectWithUuid.setUuid(UUIDUtils.generateUUID());
                }
            }
        }
        return clonedObject;
    }

    private XmlExportImportObject cloneCampaign(Campaign campaign) {
        // Question, machine config and custom attributes schema are set to the source's instances,
        // so the clone shares them with the source whatever Campaign.clone produced.
        Campaign clonedCampaign = campaign.clone();
        clonedCampaign.setQuestion(campaign.getQuestion());
        clonedCampaign.setMachineConfig(campaign.getMachineConfig());
        clonedCampaign.setCustomAttributesSchema(campaign.getCustomAttributesSchema());
        // With no composite setting on the source, the clone keeps whatever clone produced for it.
        if (campaign.getCompositeWorkSetting() != null) {
            clonedCampaign.setCompositeWorkSetting(campaign.getCompositeWorkSetting());
        }
        return clonedCampaign;
    }

    /**
     * E.g. class Chain, description fields ["name: A", "code: 7"] and match fields ["name"] give
     * "Chain (name: A, code: 7) by fields: name".
     */
    private String getMessageDetails(XmlExportImportObject xmlObject, List<String> descriptionFields, List<String> includeProperties) {
        String canonicalName = xmlObject.getClass().getSimpleName();
        String objectDescription = StringUtils.join(descriptionFields, DETAILS_SEPARATOR);
        String join = StringUtils.join(includeProperties, DETAILS_SEPARATOR);
        return String.format(MESSAGE_DETAILS_STANDARD, canonicalName, objectDescription, join);
    }

}
