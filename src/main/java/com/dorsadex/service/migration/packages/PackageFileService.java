/*
 * Builds a project package as an in-memory zip archive. exportProjectToZip writes one CSV per
 * project data store, then the recorder scripts, their mapping and their images, then the exported
 * project XML and a meta-info JSON. The collected data store ids feed the XML export, which is why
 * data stores come first. Depending on PackageSettingsProperties, an image failure either becomes
 * a warning or aborts the build. The zip stream is closed before the result is returned, so the
 * byte stream holds a complete archive only from that point.
 */
package com.dorsadex.service.migration.packages;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.export.IDataStoreDataExporter;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.RecorderScript;
import com.zallero.requester.model.project.Project;
import com.zallero.requester.model.project.ProjectDataStore;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.project.PackageMetaInfoKey;
import com.zallero.requester.service.project.impl.PackageService;
import com.zallero.requester.service.system.VersionReader;
import com.zallero.requester.service.xml.IXmlExporterService;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.dorsadex.requester.service.packageconversion.IPackageConversionRegistryService;
import com.dorsadex.requester.service.packageconversion.IPackagedProjectConverter;
import com.dorsadex.service.migration.util.ResourcesUtil;
import com.dorsadex.service.network.LocalHostInfoService;
import com.dorsadex.service.properties.PackageSettingsProperties;
import com.dorsadex.service.recorder.RecorderImageService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PackageFileService implements IPackageFileService {

	private static final Logger logger = LoggerFactory.getLogger(PackageFileService.class);

	private final IExternalDataStoreService dataStoreService;
	private final IDataStoreDataExporter dataStoreDataExporter;
	private final VersionReader versionReader;
	private final IXmlExporterService exporterService;
	private final IPackageConversionRegistryService registryService;
	private final LocalHostInfoService hostNameService;
	private final RecorderImageService recorderImageService;

	@Autowired
	private PackageSettingsProperties packageSettings;

	@Autowired
	public PackageFileService(IExternalDataStoreService dataStoreService,
	        IDataStoreDataExporter dataStoreDataExporter, VersionReader versionReader,
			IXmlExporterService exporterService, IPackageConversionRegistryService registryService,
			LocalHostInfoService hostNameService, RecorderImageService recorderImageService) {
		this.dataStoreService = dataStoreService;
		this.dataStoreDataExporter = dataStoreDataExporter;
		this.versionReader = versionReader;
		this.exporterService = exporterService;
		this.registryService = registryService;
		this.hostNameService = hostNameService;
		this.recorderImageService = recorderImageService;
	}

	/**
	 * IOException and ParseException are logged and rethrown wrapped in a RuntimeException, so no
	 * incomplete archive is returned. RuntimeExceptions, such as an image failure when failing is
	 * configured, propagate to the caller.
	 */
	@Override
	public PackageContentGenerationResult exportProjectToZip(Project project, Map<Long, Long> runCampaignIndex,
			String targetVersion) {
		// The result wraps the same stream the zip writes into, so the bytes appear in it as
		// entries are written.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PackageContentGenerationResult res = new PackageContentGenerationResult(bos);

		// Closing the zip at the end of this block writes its central directory into bos; the
		// result is returned only after that.
		try (ZipArchiveOutputStream zipOut = new ZipArchiveOutputStream(bos)) {
			Set<Long> dataStoreIds = new HashSet<>();
			for (ProjectDataStore projectDataStore : project.getProjectDataStores()) {
				String dataStoreName = projectDataStore.getDataStore().getName();
				// Re-fetches each data store by name; its id is collected for the XML export
				// below.
				ExternalDataStore dataStore = dataStoreService.getByName(dataStoreName, "columns");
				dataStoreIds.add(dataStore.getId());
				writeDataStoreContent(zipOut, dataStore);
			}

			// Image warnings are copied into the result; when failing is configured, an image
			// error propagates from this call instead.
			List<String> warnings = writeRecorderScriptData(project, zipOut);
			res.addWarningMessages(warnings);
			String projectXml = exporterService.exportProject(project, runCampaignIndex, dataStoreIds);
			// The XML is converted before it is written, because writeZipEntry needs the final
			// bytes.
			if (targetVersion != null) {
				IPackagedProjectConverter converter = registryService.createBackwardsConverter(targetVersion);
				projectXml = converter.convert(projectXml);
			}
			writeProjectXml(zipOut, projectXml);
			// The target version is also recorded in meta-info, where it may be null.
			writeMetaInfo(zipOut, project, targetVersion);
		} catch (IOException | ParseException e) {
			logger.error("Error while creating zip file the package", e);
			throw new RuntimeException("Failed to create zip file for the package", e);
		}

		return res;
	}

	/**
	 * Groups script UUIDs by the keys of project.getRecorderScripts() and collects each distinct
	 * script once. Example: key A with scripts s1 and s2, and key B with s2, yield the entries
	 * s1.xml and s2.xml and the mapping {A: [s1, s2], B: [s2]}.
	 */
	private List<String> writeRecorderScriptData(Project project, ZipArchiveOutputStream zipOut) throws IOException {
		Map<String, List<RecorderScript>> usedRecorderScripts = project.getRecorderScripts();
		Map<String, List<String>> usedRecorderScriptsUuids = new HashMap<>();
		Map<String, RecorderScript> currentProjectRecorderScript = new HashMap<>();
		for (Map.Entry<String, List<RecorderScript>> usedScriptsItem : usedRecorderScripts.entrySet()) {
			List<RecorderScript> recorderScriptList = usedScriptsItem.getValue();
			List<String> recorderScriptUUIDs = getListOfUsedRecorderScriptUUIDs(usedRecorderScriptsUuids,
					usedScriptsItem.getKey());
			for (RecorderScript recorderScript : recorderScriptList) {
				// putIfAbsent keeps the first script seen for a UUID, so a script shared by
				// several keys is written only once.
				currentProjectRecorderScript.putIfAbsent(recorderScript.getUuid(), recorderScript);
				// The UUID is still added under every key, so the mapping records each use.
				recorderScriptUUIDs.add(recorderScript.getUuid());
			}
		}
		writeRecorderScript(zipOut, currentProjectRecorderScript.values());
		writeRecorderScriptsBotConfigMapping(zipOut, usedRecorderScriptsUuids);
		List<String> warnings = addRecorderScriptAdditionalFiles(zipOut, project);
		return warnings;
	}

	private void writeDataStoreContent(ZipArchiveOutputStream zipOut, ExternalDataStore dataStore)
			throws ParseException, IOException {
		// A fresh criteria builder with no conditions added is passed to the exporter.
		SimpleCriteriaBuilder criteria = new SimpleCriteriaBuilder();
		// The entry sits at the archive root and is named after the data store.
		String dsContentFileName = dataStore.getName() + ".csv";

		byte[] binaryData = dataStoreDataExporter.getCsvData(criteria, dataStore);
		writeZipEntry(zipOut, dsContentFileName, binaryData);
	}

	private void writeProjectXml(ZipArchiveOutputStream zipOut, String projectXml) throws IOException {
		byte[] xmlBytes = projectXml.getBytes();
		writeZipEntry(zipOut, "project.xml", xmlBytes);
	}

	private void writeRecorderScript(ZipArchiveOutputStream zipOut,
			Collection<RecorderScript> currentProjectRecorderScripts) throws IOException {
		String folderName = packageSettings.getRecorderScriptsSubfolderPath();
		for (RecorderScript rsItem : currentProjectRecorderScripts) {
			// Each script becomes <subfolder>/<uuid>.xml, with its content encoded as UTF-8.
			String fileName = folderName + "/" + rsItem.getUuid() + ".xml";
			byte[] content = rsItem.getContent().getBytes("UTF-8");
			writeZipEntry(zipOut, fileName, content);
		}
	}

	private void writeRecorderScriptsBotConfigMapping(ZipArchiveOutputStream zipOut,
			Map<String, List<String>> usedRecorderScriptsUuids) throws IOException {
		// No mapping file is written when the project has no recorder script groups.
		if (!usedRecorderScriptsUuids.isEmpty()) {
			String jsonMapping = GsonUtils.GSON.toJson(usedRecorderScriptsUuids);
			byte[] content = jsonMapping.getBytes("UTF-8");
			String fileName = packageSettings.getRecorderScriptsSubfolderPath() + "/"
					+ "recorderMapping.json";
			writeZipEntry(zipOut, fileName, content);
		}
	}

	private void writeMetaInfo(ZipArchiveOutputStream zipOut, Project project, String targetVersion) throws IOException {
		// EnumMap iterates in the enum's declaration order, which fixes the key order in the JSON.
		Map<PackageMetaInfoKey, String> metaInfo = new EnumMap<>(PackageMetaInfoKey.class);
		metaInfo.put(PackageMetaInfoKey.NAME, project.getName());
		metaInfo.put(PackageMetaInfoKey.DESCRIPTION, project.getDescription());
		metaInfo.put(PackageMetaInfoKey.AUTHOR, project.getAuthor());
		// The export time uses the pattern year-month-day hour:minute:second in the JVM's default
		// time zone.
		String exportDate = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(new Date());
		metaInfo.put(PackageMetaInfoKey.PACKAGE_DATE, exportDate);
		String instanceName = hostNameService.getLocalHostName();
		metaInfo.put(PackageMetaInfoKey.INSTANCE, instanceName);
		metaInfo.put(PackageMetaInfoKey.WF_VERSION, versionReader.getVersion());
		metaInfo.put(PackageMetaInfoKey.WF_REVISION, versionReader.getShortRevision());
		metaInfo.put(PackageMetaInfoKey.WF_BRANCH, versionReader.getBranch());
		metaInfo.put(PackageMetaInfoKey.TARGET_VERSION, targetVersion);

		byte[] binaryData = GsonUtils.GSON.toJson(metaInfo, PackageService.TYPE_META_INFO_MAP).getBytes();
		writeZipEntry(zipOut, "meta-info.json", binaryData);
	}

	/**
	 * Downloads a script's images into a folder and packs every file in it. The folder is deleted
	 * afterwards even when packing fails. A null or empty folder adds nothing. An IOException is
	 * wrapped in a RuntimeException, which addRecorderScriptAdditionalFiles catches.
	 */
	private void writeRecorderImagesEntry(ZipArchiveOutputStream zipOut, RecorderScript script) {
		File imageFolder = recorderImageService.downloadRecordedScriptImages(script.getUuid());
		if (imageFolder != null && imageFolder.list().length > 0) {
			try {
				packFolder(imageFolder, zipOut);
				logger.debug("Added {} files for recorded script '{}'", imageFolder.listFiles().length,
						script.getUuid());
			} catch (IOException e) {
				throw new RuntimeException("Failed to add script '" + script.getUuid() + "' folder into package", e);
			} finally {
				FileUtils.deleteQuietly(imageFolder);
				logger.debug("Deleted temporary folder with downloaded script files '{}'", imageFolder.getAbsolutePath());
			}
		}
	}

	/**
	 * Walks the folder recursively and skips directories, because each file's entry name already
	 * carries its relative path. The try block closes the walk stream.
	 */
	private void packFolder(File folder, ZipArchiveOutputStream zipOut) throws IOException {
		Path folderPath = folder.toPath();
		try (Stream<Path> walk = Files.walk(folderPath)) {
			// putFileToArchive wraps IOException because the forEach lambda cannot throw checked
			// exceptions.
			walk
					.filter(path -> !Files.isDirectory(path))
					.forEach((path) -> putFileToArchive(zipOut, folderPath, path));
		}
	}

	private void putFileToArchive(ZipArchiveOutputStream zipOut, Path folderPath, Path path) {
		// Example: a file a/b.png inside the folder becomes <images subfolder>/a/b.png.
		String entryName = packageSettings.getRecorderScriptImagesSubfolderPath() + "/"
				+ folderPath.relativize(path).toString();
		ZipArchiveEntry zipEntry = new ZipArchiveEntry(entryName);
		try {
			zipOut.putArchiveEntry(zipEntry);
			// Streams the file into the open entry without a preset size, unlike writeZipEntry.
			Files.copy(path, zipOut);
			zipOut.closeArchiveEntry();
		} catch (IOException e) {
			throw new RuntimeException(
					"Failed to create entry in package archive for recorder image file '" + entryName + "'", e);
		}
	}

	/**
	 * Sets the size up front because the whole payload is already in memory. Each entry must be
	 * closed before the next putArchiveEntry.
	 */
	private void writeZipEntry(ZipArchiveOutputStream zipOut, String fileName, byte[] binaryData) throws IOException {
		ZipArchiveEntry entry = new ZipArchiveEntry(fileName);
		entry.setSize(binaryData.length);
		zipOut.putArchiveEntry(entry);
		zipOut.write(binaryData);
		zipOut.closeArchiveEntry();

	}

	/**
	 * Returns the list already registered for this key or registers a new empty one, so the
	 * caller's additions land in the map.
	 */
	private List<String> getListOfUsedRecorderScriptUUIDs(Map<String, List<String>> usedRecorderScriptsUuids,
			String botConfigUUID) {
		if (usedRecorderScriptsUuids.containsKey(botConfigUUID)) {
			return usedRecorderScriptsUuids.get(botConfigUUID);
		}
		List<String> res = new ArrayList<>();
		usedRecorderScriptsUuids.put(botConfigUUID, res);
		return res;
	}

	private List<String> addRecorderScriptAdditionalFiles(ZipArchiveOutputStream zipOut, Project project) {
		// Images are handled once per distinct UUID in ResourcesUtil's index of the project's
		// scripts.
		Map<String, RecorderScript> recorderIndex = ResourcesUtil.indexRecorderScriptsByUuid(project);
		List<String> warnings = new ArrayList<>();
		for (RecorderScript script : recorderIndex.values()) {
			try {
				writeRecorderImagesEntry(zipOut, script);
			} catch (RuntimeException e) {
				logger.error("Failed to add recorder script '{}' images", script.getUuid(), e);
				// When failing is configured, the first image error aborts the whole package;
				// otherwise it becomes a warning and the loop moves on to the next script.
				if (packageSettings.isFailPackageCreationOnImageAdditionFailure()) {
					throw e;
				} else {
					warnings.add("Failed to add additional files for recorded script '" + script.getUuid() + "' from S3");
				}
			}
		}
		return warnings;
	}
}
