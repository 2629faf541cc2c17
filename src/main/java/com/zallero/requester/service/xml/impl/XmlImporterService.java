/*
 * Imports a packaged project in a fixed order: data stores, then included machine configs, then
 * business process runs, then recorder scripts, then automation use cases, then global variables.
 * importProject drives the sequence, and importBusinessProcesses wraps each run in a container and
 * passes them through importObjects with a fresh import info. That import info carries data store
 * id changes, version UUIDs and config conflicts, and the run import's cloned UUIDs are copied
 * back afterwards. In overwrite mode the process is first imported as new entities, then
 * completeOverwrite swaps campaign UUIDs and applies a calculated delta to the overwritten
 * campaign. The injected ImportLog is cleared at the start of each importProject call and is saved
 * as a file by writeImportLog on both the success path and the failure path.
 */
package com.zallero.requester.service.xml.impl;

import com.zallero.account.model.User;
import com.zallero.requester.export.xml.model.WithUuid;
import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.model.XmlObjectContainer;
import com.zallero.requester.export.xml.model.XmlObjectListWrapper;
import com.zallero.requester.export.xml.util.ImportConfiguration;
import com.zallero.requester.export.xml.util.PackageImportMode;
import com.zallero.requester.export.xml.util.XmlExporterUtil;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatus;
import com.zallero.requester.export.xml.util.XmlImportStatusWrapper;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.FileBase;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.RecorderScript;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.project.Project;
import com.zallero.requester.model.usecase.CompositeWorkSetting;
import com.zallero.requester.service.account.IUserService;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.file.IFileBaseService;
import com.zallero.requester.service.project.IDataStoreImportService;
import com.zallero.requester.service.project.IIncludedConfigConflictService;
import com.zallero.requester.service.project.IIncludedConfigImportService;
import com.zallero.requester.service.project.dto.IncludedConfigResolutionInfo;
import com.zallero.requester.service.project.overwrite.IOverwriteDeltaApplicationService;
import com.zallero.requester.service.project.overwrite.IOverwriteDeltaCalculationService;
import com.zallero.requester.service.project.overwrite.OverwriteDelta;
import com.zallero.requester.service.recorder.IRecorderService;
import com.zallero.requester.service.xml.FailedImportException;
import com.zallero.requester.service.xml.IXmlImporterService;
import com.zallero.requester.service.xml.ImportAutomationService;
import com.zallero.requester.service.xml.ImportLog;
import com.zallero.requester.service.xml.ProjectImportResults;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.dorsadex.service.migration.util.ResourcesUtil;
import com.dorsadex.service.packages.PackagedRecorderScriptImportService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class XmlImporterService extends BaseImportService implements IXmlImporterService {

	private static final Logger logger = LoggerFactory.getLogger(XmlImporterService.class);
	/**
	 * Prefix for failure messages; callers append the project name and a closing quote, so project
	 * Demo gives "Failed to import project 'Demo'".
	 */
	private static final String ERROR_MESSAGE = "Failed to import project '";
	private static final String EMPTY_RUNS_FOR_PROJECT_ERROR_MESSAGE = "Business processes for project is empty";

	@Autowired
	private ICampaignService campaignService;

	@Autowired
	private IIncludedConfigConflictService includedConfigConflictService;

	@Autowired
	private IFileBaseService fileService;

	@Autowired
	private IDataStoreImportService dataStoreImportService;

	@Autowired
	private IGlobalVariablesImportService globalVariablesImportService;

	@Autowired
	private IOverwriteDeltaCalculationService deltaCalculationService;

	@Autowired
	private IOverwriteDeltaApplicationService deltaApplicationService;

	/**
	 * Shared log bean that collects the messages of one import; importProject clears it first and
	 * writes it out at the end.
	 */
	@Autowired
	private ImportLog importLog;

	@Autowired
	private ImportAutomationService importAutomationService;

	@Autowired
	private IUserService userService;

	@Autowired
	private IRecorderService recorderService;

	@Autowired
	private PackagedRecorderScriptImportService recorderScriptImportService;

    @Autowired
    private IIncludedConfigImportService includedConfigImportService;

	@Transactional
	@Override
	public ProjectImportResults importProject(Project project, String userName,
											  File archiveFile, ImportConfiguration importConfig) {
        // The sub-components mode is folded into OVERWRITE on the caller's own config object, so
        // every later mode check in this method only has to test OVERWRITE.
        if (importConfig.getImportMode() == PackageImportMode.OVERWRITE_EXISTING_PROCESS_SUBCOMPONENTS) {
            importConfig.setImportMode(PackageImportMode.OVERWRITE);
        }
		// Clearing before setName and the first message keeps messages from an earlier import out
		// of this log file.
		importLog.cleanLog();
		importLog.setName(project.getName());
		importLog.logInfo(logger, "Import of package '%s' was started", project.getName());
		try {
			// Data stores come first because the returned info holds changed data store ids and
			// names, which importBusinessProcesses copies into the run import.
			XmlImportInfo importInfo = dataStoreImportService.importDataStores(project, userName, archiveFile, importConfig.getDataStoreConflicts());
			importInfo.setImportMode(importConfig.getImportMode());

			/*
			 * import machine configs
			 */
            final IncludedConfigResolutionInfo includedConfigResolution = includedConfigConflictService.processMachineConfigConflicts(project, importConfig.getConfigConflicts());
            // Conflicts are copied into importInfo so importBusinessProcesses can hand them on to
            // the run import.
            importInfo.getConfigConflicts().putAll(importConfig.getConfigConflicts());
            includedConfigImportService.importIncludedConfigs(project, importInfo, false, includedConfigResolution);

			// overwrite is done by cloning:
			// 1. the process is imported as new entities (cloned campaign)
			// 2. the campaign UUIDs of the overwritten and the new campaign are swapped
			// 3. the delta is applied to the overwritten campaign
			if (importConfig.getImportMode() == PackageImportMode.OVERWRITE) {
				// Runs are imported as new entities while the automation mode stays OVERWRITE,
				// which is the mode importAutomationService receives through importInfo.
				importInfo.setImportMode(PackageImportMode.CREATE_NEW_ENTITIES);
				importInfo.setAutomationImportMode(PackageImportMode.OVERWRITE);
				// The first run's campaign is only used for the log message. A project without
				// runs raises IllegalStateException, which the catch below turns into
				// FailedImportException.
				final Run firstRun = Iterables.getFirst(project.getBusinessProcesses(), null);
				if (firstRun == null) {
					logger.error(EMPTY_RUNS_FOR_PROJECT_ERROR_MESSAGE);
					throw new IllegalStateException(EMPTY_RUNS_FOR_PROJECT_ERROR_MESSAGE);
				}
				final Campaign campaign = firstRun.getCampaign();
				importLog.logInfo(logger, "Cloning campaign '%s' at the beginning of overwrite", campaign.getTitle());
			}
			// Only objects reported as IMPORTED end up in this list; duplicates and failures are
			// not in it.
			final List<Run> importedRuns = importBusinessProcesses(project, importInfo);
			// Tests importConfig rather than importInfo, whose mode was switched to
			// CREATE_NEW_ENTITIES above.
			if (importConfig.getImportMode() == PackageImportMode.OVERWRITE) {
				completeOverwrite(importedRuns, importConfig, userName);
			}

			final Map<String, RecorderScript> recorderScriptsMapping = ResourcesUtil.indexRecorderScriptsByUuid(project);
			// With no recorder scripts in the project, neither the scripts nor their files from
			// the archive are touched.
			if (!recorderScriptsMapping.isEmpty()) {
				importRecorderScripts(archiveFile, importInfo, recorderScriptsMapping);
			}

			// Automation use cases need the imported runs, and the global variable import below
			// needs both the runs and these use cases, so this order is required.
			final List<CompositeWorkSetting> automationUseCases = importAutomationService.importAutomationUseCases(
					project, importedRuns, importConfig, importInfo);
			importAutomationService.applyAutomationConfig(project, importedRuns, automationUseCases);

			IGlobalVariablesImportService.GlobalVariablesImportResults gvImportResults =
					globalVariablesImportService.importGlobalVariables(importedRuns, automationUseCases, userName);
			importLog.logInfo(logger, "Import of package '%s' was finished", project.getName());
			// The log is written before the result is built so that its file UUID can be attached
			// to the result.
			String logFileUuid = writeImportLog(importLog);
			final ProjectImportResults res = new ProjectImportResults(
                    importedRuns, gvImportResults.createdGlobalVars, gvImportResults.usesGlobalVars);
			res.setLogFileUuid(logFileUuid);
			return res;
		} catch (Exception e) {
			importLog.logError(logger, "Failed to import project '%s'", project.getName(), e);
			final String logFileUuid = writeImportLog(importLog);
			throw new FailedImportException(ERROR_MESSAGE + project.getName() + "'", e, logFileUuid);
		}
	}

	/**
	 * Redirects each script whose machine config was cloned during this import, then saves the
	 * scripts and imports their files from the archive. For example, a script pointing at UUID A,
	 * where cloned objects map A to a MachineConfig with UUID B, ends up pointing at B.
	 */
	private void importRecorderScripts(File archiveFile, XmlImportInfo importInfo, Map<String, RecorderScript> recorderScriptsMapping)
			throws IOException {
		Map<String, WithUuid> clonedObjects = importInfo.getClonedObjectsWithUuids();

		for (Map.Entry<String, RecorderScript> recorderEntry : recorderScriptsMapping.entrySet()) {
			String botUUID = recorderEntry.getValue().getMachineConfigUuid();
			// Scripts whose UUID maps to something other than a MachineConfig, or to nothing, keep
			// their original reference.
			if (clonedObjects.containsKey(botUUID) && clonedObjects.get(botUUID) instanceof MachineConfig) {
				MachineConfig clonedMachineConfig = (MachineConfig) clonedObjects.get(botUUID);
				recorderEntry.getValue().setMachineConfigUuid(clonedMachineConfig.getUuid());
			}
		}

		// The script entities are saved before their files are read from the archive.
		recorderService.saveRecorderScripts(recorderScriptsMapping);
		recorderScriptImportService.importRecorderScriptFiles(archiveFile);
	}

	private void completeOverwrite(List<Run> importedRuns, ImportConfiguration importConfig, String userName) {
		// Zero runs passes this check, but the swap loop then does nothing and the else branch
		// below throws IllegalStateException.
		Preconditions.checkState(importedRuns.size() <= 1, "Overwrite import of multiple runs is not supported");

		final Run importedRun = Iterables.getFirst(importedRuns, null);
		// The swap runs before the delta is calculated, so calculateDelta sees both campaigns with
		// their exchanged UUIDs.
		swapCampaignUuids(importConfig, importedRuns);

		if (importedRun != null) {
			// The overwritten campaign is looked up by id. Only UUIDs were swapped, so this id
			// still names the campaign being overwritten.
			Campaign overwrittenCampaign = campaignService.getById(importConfig.getOverwrittenCampaignId());
			OverwriteDelta delta = deltaCalculationService.calculateDelta(overwrittenCampaign, importedRun.getCampaign());
			// The imported run's step description is passed along when the delta is applied.
			String newStepDescription = importedRun.getDescription().getStepDescription();
			deltaApplicationService.applyDelta(delta, newStepDescription, userName);
		} else {
			logger.error("Imported runs is empty");
			throw new IllegalStateException("Imported runs is empty");
		}
	}

	/**
	 * Swaps UUIDs between each imported run's campaign and the overwritten campaign, logging both
	 * ids. Because of the precondition in completeOverwrite, this happens at most once.
	 */
	private void swapCampaignUuids(ImportConfiguration importConfig, List<Run> importedRuns) {
		for (Run run : importedRuns) {
			Long overwrittenId = importConfig.getOverwrittenCampaignId();
			Long importedCampaignId = run.getCampaign().getId();
			campaignService.swapUuids(importedCampaignId, overwrittenId);
			importLog.logInfo(logger, "Swapped UUIDs of overwritten %d and new campaign %d", overwrittenId, importedCampaignId);
		}
	}

	/**
	 * Import objects
	 */
	@Override
	public XmlImportInfo importObjects(XmlObjectListWrapper listWrapper,
		XmlImportInfo forceImportInfo, boolean parentForceImported) {

	    // Only objects that are instances of the target class are imported. Any other object is
	    // recorded as failed, so a Campaign offered with target Run gives "'Campaign' wasn't
	    // imported because it is not an instance of 'Run'." The passed info is both filled and
	    // returned.
	    for (XmlObjectContainer container : listWrapper.getObjects()) {
            XmlExportImportObject xmlObject = container.getObject();

            if (forceImportInfo.getTargetClass().isInstance(xmlObject)) {
                // The inherited importObjectWithCheck decides the status. Only an IMPORTED result
                // is added to the imported objects list.
                XmlImportStatus importStatus = importObjectWithCheck(xmlObject, forceImportInfo, parentForceImported);
                if (importStatus.getStatus() == XmlImportStatus.Status.IMPORTED) {
                    XmlExportImportObject importedObject = importStatus.getObject();
                    forceImportInfo.addImportedObject(importedObject);
                }

                forceImportInfo.setHasErrors(false);
            } else {
                String xmlObjectClassName = xmlObject.getClass().getSimpleName();
                String className = forceImportInfo.getTargetClass().getSimpleName();
                forceImportInfo.getStatus().failed(
                    "'" + xmlObjectClassName + "' wasn't imported because it is not an instance of '" + className + "'.");
            }
        }

        // When objects are not persisted, each status in the duplicates set with status DUPLICATE
        // is collected in insertion order, mapped to false, and registered on the info.
        if (!forceImportInfo.isPersistObjects()) {
            Map<XmlExportImportObject, Boolean> duplicateMap = Maps.newLinkedHashMap();
            for (XmlImportStatus status : forceImportInfo.getStatus().getDuplicatesSet()) {
                if (status.getStatus() == XmlImportStatus.Status.DUPLICATE) {
                    duplicateMap.put(status.getObject(), false);
                }
            }
            forceImportInfo.addDuplicates(duplicateMap);
        }

        return forceImportInfo;
    }

	/**
	 * Converts list of objects from xml representation to corresponded java objects
	 */
	@Override
	public XmlObjectListWrapper importObjectsFromXml(InputStream inputStream, List<String> errors) throws JAXBException {
        // Parsing is delegated to XmlExporterUtil, and a JAXBException reaches the caller.
        return XmlExporterUtil.exportXmlToObject(inputStream);
    }

	/**
	 * Import specified entity
	 * @param inputStream     Input stream for the xml file
	 * @param clazz           Target class for which to import data to
	 * @param forceImport     If false import only new entities
	 * @return                Entity import results
	 */
	@Override
	public XmlImportStatusWrapper importEntity(InputStream inputStream, Class clazz, boolean forceImport) {
		// Any parse or import failure is logged and swallowed. The returned status then holds
		// whatever counts were recorded before the exception.
		XmlImportInfo xmlImportInfo = new XmlImportInfo(clazz, true);
		try {
			XmlObjectListWrapper listWrapper = importObjectsFromXml(inputStream, new ArrayList<>());
			xmlImportInfo = importObjects(listWrapper, xmlImportInfo, forceImport);
			xmlImportInfo.setHasErrors(false);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		XmlImportStatusWrapper status = xmlImportInfo.getStatus();
        // The summary counts are logged at warn level for every call, whether or not it succeeded.
        final String info = "Import entity result: total=%s, imported=%s, duplicated=%s, restored=%s, failed=%s";
        final String msg = String.format(info,
                status.getTotalObjectsCount(),
                status.getImportedObjectsCount(),
                status.getDuplicatedObjectsCount(),
                status.getRestoredObjectsCount(),
                status.getFailedObjectsCount());
        logger.warn(msg);
        return status;
	}

	private List<Run> importBusinessProcesses(Project project, XmlImportInfo importInfo) {
        // Runs get their own import info targeting Run. Id changes, names, version UUIDs, config
        // conflicts and both import modes are copied into it from the project-level info.
        XmlImportInfo info = new XmlImportInfo(Run.class, true);
        info.setImportMode(importInfo.getImportMode());

        // Each id change is registered one by one through registerDataStoreIdChange rather than
        // copied as a whole map.
        for (Map.Entry<Long, Long> entry : importInfo.getChangedDataStoreIds().entrySet()) {
            info.registerDataStoreIdChange(entry.getKey(), entry.getValue());
        }

        info.getChangedDataStoreNames().putAll(importInfo.getChangedDataStoreNames());
        info.getChangedVersionUuids().putAll(importInfo.getChangedVersionUuids());
        info.getConfigConflicts().putAll(importInfo.getConfigConflicts());
        info.setAutomationImportMode(importInfo.getAutomationImportMode());

        final XmlObjectListWrapper listWrapper = new XmlObjectListWrapper();
        final List<XmlObjectContainer> objects = new ArrayList<>();
        listWrapper.setObjects(objects);

        for (Run businessProcess : project.getBusinessProcesses()) {
            final XmlObjectContainer<XmlExportImportObject> container = new XmlObjectContainer();

			// Each run's creator is the user named as project author, falling back to the first
			// active user. The fallback list is fetched on every pass because orElse evaluates its
			// argument eagerly, and an empty active-user list makes get() throw
			// NoSuchElementException.
			User byUsername = userService.getByUsername(project.getAuthor());
			User user = Optional.ofNullable(byUsername).orElse(userService.getActiveUsers().stream().findFirst().get());
			businessProcess.setCreatedBy(user);

            container.setObject(businessProcess);
            objects.add(container);
        }
        listWrapper.setObjects(objects);
		try {
            // The runs are imported with parentForceImported set to false.
            final XmlImportInfo results = importObjects(listWrapper, info, false);
            List<XmlExportImportObject> importedObjects = results.getImportedObjects();
            List<Run> res = new ArrayList<>();
            for (XmlExportImportObject obj : importedObjects) {
                // This cast relies on importObjects admitting only instances of the Run target
                // class.
                res.add((Run) obj);
            }

            // The same-campaign flag and cloned UUIDs are copied back into importInfo.
            // importRecorderScripts later looks up cloned machine configs there.
            importInfo.setTheSameCampaign(info.isTheSameCampaign());
            Map<String, WithUuid> clonedObjects = info.getClonedObjectsWithUuids();
            for (Map.Entry<String, WithUuid> entryItem : clonedObjects.entrySet()) {
                importInfo.registerClonedUuid(entryItem.getKey(), entryItem.getValue());
            }

            return res;
        } catch (Exception e) {
            logger.error("Failed to import project {}", project.getName(), e);
            throw new IllegalArgumentException(ERROR_MESSAGE + project.getName() + "'", e);
        }
    }

	/**
	 * Saves the log as "<name>.log" with content type plain/text and returns the saved file's
	 * UUID; project Demo gives Demo.log.
	 */
	private String writeImportLog(ImportLog log) {
        final byte[] fileContent = log.getBinaryContent();
        final FileBase savedFile = fileService.saveFileInNewTransaction(log.getName() + ".log", "plain/text", fileContent);
        return savedFile.getUuid();
    }

}
