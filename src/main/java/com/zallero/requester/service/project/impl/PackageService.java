/*
 * Turns a run and its campaign into a Project, and rebuilds Projects from zip archives that hold
 * project.xml, one CSV per data store, meta-info.json and recorder script files. The archive
 * readers find project.xml, parse it with the XML importer and require the first imported object
 * to be a Project. They keep only data-store usages whose data store is non-null and add CSV row
 * counts, all returned in a ProjectConversionResult. The file-based reader first passes the XML
 * through a forward converter for a source version, which callers obtain via
 * readMetaInfoFromArchive followed by getSourceVersion.
 */
package com.zallero.requester.service.project.impl;

import au.com.bytecode.opencsv.CSVReader;

import com.amazonaws.util.IOUtils;
import com.zallero.repository.IGenericRepository;
import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.model.XmlObjectContainer;
import com.zallero.requester.export.xml.model.XmlObjectListWrapper;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.RecorderScript;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.project.Project;
import com.zallero.requester.model.project.ProjectDataStore;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.campaign.impl.CampaignService;
import com.zallero.requester.service.project.IDataStoreUsageService;
import com.zallero.requester.service.project.IIncludedConfigConflictService;
import com.zallero.requester.service.project.IPackageService;
import com.zallero.requester.service.project.IRecorderPluginUsageService;
import com.zallero.requester.service.project.PackageMetaInfoKey;
import com.zallero.requester.service.project.dto.DataStoreUsage;
import com.zallero.requester.service.project.dto.ProjectConversionResult;
import com.zallero.requester.service.project.dto.RecorderScriptUsage;
import com.zallero.requester.service.xml.IXmlImporterService;
import com.zallero.dorsadex.repository.project.IPackageRepository;
import com.zallero.dorsadex.repository.run.IRunRepository;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.gson.reflect.TypeToken;
import com.dorsadex.requester.service.packageconversion.IPackageConversionRegistryService;
import com.dorsadex.requester.service.packageconversion.IPackagedProjectConverter;
import com.dorsadex.service.properties.PackageSettingsProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation class for Package.
 */
@Transactional
@Service
public class PackageService extends BaseService<com.zallero.requester.model.project.Package, Long> implements IPackageService {

    /**
     * Used only by createRecorderFromZip, to report a recorder script file that could not be read.
     */
    private static final Logger logger = LoggerFactory.getLogger(PackageService.class);

    /**
     * Matched against the full entry name, so only a project.xml at the archive root is found.
     */
    public static final String PROJECT_XML_FILE_NAME = "project.xml";
    /**
     * Root-level archive entry read by readMetaInfoFromArchive.
     */
    public static final String META_INFO_FILE_NAME = "meta-info.json";
    /**
     * Captures the generic type so Gson builds a map with PackageMetaInfoKey enum keys instead of
     * a raw map.
     */
    public static final Type TYPE_META_INFO_MAP = new TypeToken<Map<PackageMetaInfoKey, String>>() {
    }.getType();

    @Autowired
    private IPackageRepository packageRepository;

    @Autowired
    private CampaignService campaignService;

    @Autowired
    private IRunRepository runRepository;

    @Autowired
    private IDataStoreUsageService dataStoreUsageService;

    @Autowired
    private IXmlImporterService importerService;

    @Autowired
    private IIncludedConfigConflictService includedConfigConflictService;

    @Autowired
    private IPackageConversionRegistryService registryService;

    @Autowired
    private IRecorderPluginUsageService recorderPluginUsageService;

    @Autowired
    private PackageSettingsProperties packageSettings;

    /**
     * Two-digit day, unpadded month number and four-digit year joined by hyphens; appended to the
     * campaign title to name projects built from runs.
     */
    private DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-M-yyyy");

    /**
     * {@inheritDoc}
     */
    @Override
    protected IGenericRepository<com.zallero.requester.model.project.Package, Long> getRepository() {
        // Supplies the package repository that BaseService's generic operations run against.
        return packageRepository;
    }

    /**
     * Builds a Project in memory and does not persist it. The run becomes its business process,
     * its name is the campaign title plus the formatted current date, and the campaign's resolved
     * data stores and recorder scripts are attached.
     */
    @Override
    @Transactional(readOnly = true)
    public ProjectConversionResult createProjectFromRun(String runUuid, Long campaignId) {
        Run run = runRepository.getByProperty("uuid", runUuid);
        // Fails with a NullPointerException whose message carries the UUID when no run has that
        // uuid.
        Preconditions.checkNotNull(run, "Failed to find run by UUID '%s'", runUuid);
        Project project = new Project();

        Campaign campaign = campaignService.getById(campaignId);
        String date = LocalDateTime.now().format(formatter);
        String projectName = campaign.getTitle() + " " + date;
        project.setName(projectName);
        project.addBusinessProcess(run);

        // A usage whose data store is null is left out of both the project and the result, so the
        // two always list the same stores.
        Set<DataStoreUsage> usages = dataStoreUsageService.findUsedDataStores(campaign.getId());
        Set<DataStoreUsage> resolvedDataStoreUsages = new HashSet<>();
        for (DataStoreUsage usage : usages) {
            if (usage.getDataStore() != null) {
                project.addDataStore(usage.getDataStore());
                resolvedDataStoreUsages.add(usage);
            }
        }

        // Keyed by machine config UUID, with each value holding the recorder scripts that config
        // references; this is the same shape fillRecorderScriptsMap builds from an archive.
        Map<String, List<RecorderScript>> currentRecorderUsages = prepareRecorderScriptByConfigUuidIndex(campaign);
        project.getRecorderScripts().putAll(currentRecorderUsages);

        return new ProjectConversionResult(project, resolvedDataStoreUsages);
    }

    /**
     * In-memory variant. It reads the zip bytes twice, once for CSV row counts and once for
     * project.xml. It applies no version conversion and collects no included configs or recorder
     * scripts.
     */
    @Override
    public ProjectConversionResult readProjectFromArchiveContent(byte[] zipFileContent) throws IOException, JAXBException {
        // Counts every CSV entry in the archive, not only the data stores the project references.
        Map<String, Integer> dataStoresRowCountMap = createRowCountIndex(zipFileContent);
        XmlObjectListWrapper listWrapper = readProjectFromXml(zipFileContent);
        // Only the first imported object is checked; any further objects are ignored.
        XmlExportImportObject rootObject = listWrapper.getObjects().get(0).getObject();

        if (!(rootObject instanceof Project)) {
            throw new IllegalArgumentException(String.format("'%s' root element is not project", PROJECT_XML_FILE_NAME));
        }

        Project project = (Project) rootObject;
        Set<DataStoreUsage> allDataStoreUsages = dataStoreUsageService.findUsedDataStoresInDeserializedProject(project);
        Set<DataStoreUsage> resolvedDataStoreUsages = new HashSet<>();
        for (DataStoreUsage usage : allDataStoreUsages) {
            if (usage.getDataStore() != null) {
                resolvedDataStoreUsages.add(usage);
            }
        }
        ProjectConversionResult result = new ProjectConversionResult(project, resolvedDataStoreUsages);
        result.getDataStoresRowCount().putAll(dataStoresRowCountMap);
        return result;
    }

    /**
     * File-based variant. It upgrades the XML from sourceVersion before parsing, then collects
     * included configs, CSV row counts for referenced stores, and recorder scripts. All of these
     * are read while the ZipFile is still open.
     */
    @Override
    public ProjectConversionResult readProjectFromArchiveFile(File file, String sourceVersion) throws IOException, JAXBException {
        try (ZipFile zipFile = new ZipFile(file)) {
            ZipEntry projectXmlEntry = zipFile.getEntry(PROJECT_XML_FILE_NAME);
            InputStream xmlStream = zipFile.getInputStream(projectXmlEntry);

            List<String> errors = new ArrayList<>();
            // The raw project.xml text is passed through the converter registered for
            // sourceVersion, and only the converted text is parsed.
            IPackagedProjectConverter converter = registryService.createForwardConverter(sourceVersion);
            String inputXml = IOUtils.toString(xmlStream);
            xmlStream.close();
            String convertedXml = converter.convert(inputXml);
            // The converted text is encoded back to UTF-8 bytes because the importer reads from a
            // stream.
            InputStream convertedXmlStream = new ByteArrayInputStream(convertedXml.getBytes(StandardCharsets.UTF_8));

            XmlObjectListWrapper listWrapper = importerService.importObjectsFromXml(convertedXmlStream, errors);
            XmlExportImportObject rootObject = listWrapper.getObjects().get(0).getObject();

            if (!(rootObject instanceof Project)) {
                throw new IllegalArgumentException(String.format("'%s' root element is not project", PROJECT_XML_FILE_NAME));
            }

            Project project = (Project) rootObject;
            // Machine configs included in the deserialized project are returned to the caller
            // through result.getIncludedConfigs().
            Set<MachineConfig> includedConfigs = includedConfigConflictService.findIncludedConfigsInDeserializedProject(project);

            Set<DataStoreUsage> allDataStoreUsages = dataStoreUsageService.findUsedDataStoresInDeserializedProject(project);

            Set<DataStoreUsage> resolvedDataStoreUsages = new HashSet<>();
            Map<String, Integer> dataStoresRowCountMap = new HashMap<>();
            for (DataStoreUsage usage : allDataStoreUsages) {
                if (usage.getDataStore() != null) {
                    resolvedDataStoreUsages.add(usage);
                }
            }

            // Both helpers read entries from zipFile, so they must run inside the try block,
            // before the archive is closed.
            fillDataStoreRowCountMap(zipFile, project, dataStoresRowCountMap);
            fillRecorderScriptsMap(zipFile, project);

            ProjectConversionResult result = new ProjectConversionResult(project, resolvedDataStoreUsages);
            result.getDataStoresRowCount().putAll(dataStoresRowCountMap);
            result.getIncludedConfigs().addAll(includedConfigs);

            return result;
        }
    }

    /**
     * For each project data store it looks for "<store name>.csv" at the archive root. A store
     * with no such entry gets no key at all, so a missing key means no CSV was packaged, while 0
     * means a header-only or empty file.
     */
    private void fillDataStoreRowCountMap(ZipFile zipFile, Project project, Map<String, Integer> dataStoresRowCountMap) throws IOException {
        for (ProjectDataStore pds : project.getProjectDataStores()) {
            String dsName = pds.getDataStore().getName();
            ZipEntry entry = zipFile.getEntry(dsName + ".csv");
            if (entry != null) {
                int recordCount = getCsvRecordCount(zipFile.getInputStream(entry));
                dataStoresRowCountMap.put(dsName, recordCount);
            }
        }
    }

    /**
     * Reads recorderMapping.json from the configured subfolder, which maps machine config UUID to
     * a list of recorder script UUIDs. Without that file the mapping stays empty and the project
     * is left unchanged.
     */
    private void fillRecorderScriptsMap(ZipFile zipFile, Project project) throws IOException {
        ZipEntry jsonMappingEntry = zipFile.getEntry(packageSettings.getRecorderScriptsSubfolderPath() + "/" + "recorderMapping.json");
        Map<String, List<String>> recorderScriptMapping = Maps.newHashMap();
        if (jsonMappingEntry != null) {
            Reader mappingReader = new InputStreamReader(zipFile.getInputStream(jsonMappingEntry));
            recorderScriptMapping = GsonUtils.GSON.fromJson(mappingReader, new TypeToken<Map<String, List<String>>>() {
            }.getType());
        }
        // Caches scripts by UUID, so a script listed under several configs is built once and the
        // same instance is shared. Its machineConfigUuid is the key of whichever config the
        // HashMap iteration reaches first.
        Map<String, RecorderScript> recorderScritsMapping = new HashMap<>();
        for (Map.Entry<String, List<String>> recorderScriptMappingEntry : recorderScriptMapping.entrySet()) {
            List<String> recoderScriptsUUIDs = recorderScriptMappingEntry.getValue();
            List<RecorderScript> recorderScriptsOnBot = new ArrayList<>();
            for (String recorderScriptUUID : recoderScriptsUUIDs) {
                if (!recorderScritsMapping.containsKey(recorderScriptUUID)) {
                    RecorderScript recorderScript = createRecorderFromZip(zipFile, recorderScriptUUID);
                    recorderScript.setMachineConfigUuid(recorderScriptMappingEntry.getKey());
                    recorderScritsMapping.put(recorderScript.getUuid(), recorderScript);
                }
                // The lookup succeeds because createRecorderFromZip sets the script's UUID to
                // exactly recorderScriptUUID, which is the key it was stored under.
                recorderScriptsOnBot.add(recorderScritsMapping.get(recorderScriptUUID));
            }
            // putIfAbsent keeps any script list the deserialized project already holds for that
            // config UUID.
            project.getRecorderScripts().putIfAbsent(recorderScriptMappingEntry.getKey(), recorderScriptsOnBot);
        }
    }

    /**
     * Reads "<subfolder>/<uuid>.xml" from the archive. If the entry is missing or unreadable, the
     * error is logged and the script is still returned with its UUID but no content, so the import
     * carries on.
     */
    private RecorderScript createRecorderFromZip(ZipFile zipFile, String recorderScriptUUID) {
        RecorderScript recorderScript = new RecorderScript();
        recorderScript.setUuid(recorderScriptUUID);
        try {
            ZipEntry recorderScriptEntry = zipFile.getEntry(packageSettings.getRecorderScriptsSubfolderPath() + "/" + recorderScriptUUID + ".xml");
            if (recorderScriptEntry == null) {
                throw new IOException("Entry not found in zip archive");
            }
            String recorderBody = IOUtils.toString(zipFile.getInputStream(recorderScriptEntry));
            recorderScript.setContent(recorderBody);
        } catch (IOException exc) {
            // SLF4J fills '{}' with the file name and, because the exception is the last argument,
            // logs its stack trace.
            String msg = "Fail to read file '{}' from zip archive. Check zip content with all of its folders.";
            logger.error(msg, recorderScriptUUID + ".xml", exc);
        }
        return recorderScript;
    }

    /**
     * Parses meta-info.json into a map keyed by PackageMetaInfoKey using TYPE_META_INFO_MAP.
     */
    @Override
    public Map<PackageMetaInfoKey, String> readMetaInfoFromArchive(File file) throws IOException {
        try (ZipFile zipFile = new ZipFile(file)) {
            ZipEntry metaInfoZipEntry = zipFile.getEntry(META_INFO_FILE_NAME);
            Reader metaInfoFileReader = new InputStreamReader(zipFile.getInputStream(metaInfoZipEntry));
            return GsonUtils.GSON.fromJson(metaInfoFileReader, TYPE_META_INFO_MAP);
        }
    }

    /**
     * Prefers TARGET_VERSION and falls back to WF_VERSION, returning null if neither is present.
     * SUPPORTS joins a caller's transaction when one exists and otherwise runs without one.
     */
    @Transactional(propagation = Propagation.SUPPORTS)
    @Override
    public String getSourceVersion(Map<PackageMetaInfoKey, String> metaInfo) {
        String sourceVersion = metaInfo.get(PackageMetaInfoKey.TARGET_VERSION);
        if (sourceVersion == null) {
            sourceVersion = metaInfo.get(PackageMetaInfoKey.WF_VERSION);
        }
        return sourceVersion;
    }

    /**
     * Matches ".csv" case-insensitively and strips the last four characters to get the store name.
     * For example, "Customers.CSV" becomes "Customers", and "data/x.csv" keeps its folder and
     * becomes "data/x".
     */
    private Map<String, Integer> createRowCountIndex(byte[] zipFileContent) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipFileContent))) {
            ZipEntry entry;
            Map<String, Integer> rowCountIndex = new HashMap<>();
            while ((entry = zip.getNextEntry()) != null) {
                String fileName = entry.getName();
                if (fileName.toLowerCase().endsWith(".csv")) {
                    // The zip stream ends at the current entry, so only this CSV is counted, and
                    // getNextEntry then moves on to the next one.
                    int rowsCount = getCsvRecordCount(zip);
                    String dataStoreName = fileName.substring(0, fileName.length() - 4);
                    rowCountIndex.put(dataStoreName, rowsCount);
                }
            }
            return rowCountIndex;
        }
    }

    /**
     * Stops at the first entry named exactly project.xml and lets the importer read straight from
     * the zip stream positioned on that entry. If no such entry exists, it throws
     * IllegalArgumentException.
     */
    private XmlObjectListWrapper readProjectFromXml(byte[] zipFileContent) throws IOException, JAXBException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipFileContent))) {
            boolean projectXmlFound = false;
            XmlObjectListWrapper listWrapper = null;
            List<String> errors = new ArrayList<>();
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String fileName = entry.getName();
                if (PROJECT_XML_FILE_NAME.equals(fileName)) {
                    projectXmlFound = true;
                    listWrapper = importerService.importObjectsFromXml(zip, errors);
                    break;
                }
            }

            if (!projectXmlFound) {
                throw new IllegalArgumentException(String.format("Failed to find '%s' in the archive", PROJECT_XML_FILE_NAME));
            }

            return listWrapper;
        }
    }

    /**
     * Counts CSV records with comma separators and double-quote quoting, using '\0' as the escape
     * character so backslashes are taken literally. A quoted field that spans lines counts as one
     * record. For example, a header plus 3 rows gives 4 records and returns 3. The reader is not
     * closed, so the caller's stream stays usable, which createRowCountIndex relies on.
     */
    @Override
    public int getCsvRecordCount(InputStream in) throws IOException {
        int lines = 0;

        CSVReader csvReader = new CSVReader(new InputStreamReader(in), ',', '"', '\0');

        while (csvReader.readNext() != null) {
            lines++;
        }

        // return number without header
        return lines > 0 ? lines - 1 : 0;
    }

    /**
     * Rewrites the content of every machine config that uses the store under its current name.
     * Usages without a config are skipped.
     */
    @Override
    public void changeDataStoreName(Project project, ExternalDataStore dataStore, String newName) {
        Set<DataStoreUsage> dataStoresUsages = dataStoreUsageService.findUsedDataStoresInDeserializedProject(project);
        for (DataStoreUsage usage : dataStoresUsages) {
            if (dataStore.getName().equals(usage.getDataStoreName()) && usage.getConfig() != null) {
                MachineConfig config = usage.getConfig();
                String content = config.getContent();

                String updatedConfig = dataStoreUsageService.changeDataStoreName(content, dataStore.getName(), newName);
                config.setContent(updatedConfig);
            }
        }
        // The rename happens after the loop because the loop matches usages against the old name.
        dataStore.setName(newName);
    }

    /**
     * Groups each RecorderScriptUsage by its machine config's UUID, so a config that references
     * two scripts maps to a two-element list.
     */
    private Map<String, List<RecorderScript>> prepareRecorderScriptByConfigUuidIndex(Campaign campaign) {
        Set<RecorderScriptUsage> recorderScriptUsage = recorderPluginUsageService.findRecorderPluginScript(campaign.getId());
        return recorderScriptUsage.stream()
                .collect(Collectors.groupingBy(usage -> usage.getMachineConfig().getUuid(),
                        Collectors.mapping(RecorderScriptUsage::getRecorderScript, Collectors.toList())));
    }
}
