/*
 * Imports backup packages from a directory. For each migration entry, it reads the archive's meta
 * info and source version, converts the archive to a project, and imports the project as new
 * entities under the current user. A project is imported only when its first business process has
 * a non-empty title that is not already in the exclusion list. An optional CSV data file is then
 * attached as main data to every run that the import created. A failure on any entry stops the
 * loop with FailedImportException.
 */
package com.dorsadex.service.migration;

import com.zallero.requester.export.xml.util.ImportConfiguration;
import com.zallero.requester.export.xml.util.PackageImportMode;
import com.zallero.requester.model.ParsingCVSFileSource;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.FileDataType;
import com.zallero.requester.model.project.Project;
import com.zallero.requester.service.file.IFileBaseService;
import com.zallero.requester.service.project.IPackageService;
import com.zallero.requester.service.project.PackageMetaInfoKey;
import com.zallero.requester.service.project.dto.ProjectConversionResult;
import com.zallero.requester.service.xml.FailedImportException;
import com.zallero.requester.service.xml.IXmlImporterService;
import com.zallero.requester.service.xml.ProjectImportResults;
import com.google.common.base.Charsets;
import com.dorsadex.service.migration.model.BPImportInfo;
import com.dorsadex.service.security.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BPImportService {
    private static final Logger logger = LoggerFactory.getLogger(BPImportService.class);

    private final IPackageService packageService;
    private final IXmlImporterService importerService;
    private final IFileBaseService fileBaseService;

    @Autowired
    public BPImportService(IPackageService packageService, IXmlImporterService importerService, IFileBaseService fileBaseService) {
        this.packageService = packageService;
        this.importerService = importerService;
        this.fileBaseService = fileBaseService;
    }

    /**
     * Entries are handled in list order, and excludedEntries is mutated: each imported title is
     * appended, so a later entry with the same title is skipped. The caller must pass a modifiable
     * list.
     */
    public void importBP(String path, List<Map.Entry<String, BPImportInfo>> migrationInfoEntries, List<String> excludedEntries) {
        for (Map.Entry<String, BPImportInfo> migrationInfoEntry : migrationInfoEntries) {
            String packageFileName = migrationInfoEntry.getValue().getPackageFile();
            String dataFileName = migrationInfoEntry.getValue().getDataFile();
            logger.info("Migrated package: {}, dataFile: {}", migrationInfoEntry.getKey(), migrationInfoEntry.getValue());

            Path projectPath = Paths.get(path + File.separator + packageFileName);
            // A null dataPath means the entry has no data file, and no main data is attached.
            Path dataPath = dataFileName != null ? Paths.get(path + File.separator + dataFileName) : null;
            savePackage(migrationInfoEntry, projectPath, dataPath, excludedEntries);
        }
    }

    private void savePackage(Map.Entry<String, BPImportInfo> migrationInfoEntry, Path projectPath, Path dataPath, List<String> excludedEntries) {
        try {
            Map<PackageMetaInfoKey, String> metaInfo = packageService.readMetaInfoFromArchive(projectPath.toAbsolutePath().toFile());
            String sourceVersion = packageService.getSourceVersion(metaInfo);
            ProjectConversionResult projectConversion = packageService.readProjectFromArchiveFile(projectPath.toAbsolutePath().toFile(), sourceVersion);
            Project project = projectConversion.getProject();
            // Only the first business process's title decides inclusion. A project with no
            // business processes is skipped without any log.
            Optional<Run> runOptional = project.getBusinessProcesses().stream().findFirst();
            runOptional.ifPresent(run -> {
                if (StringUtils.isNotEmpty(run.getTitle()) & !excludedEntries.contains(run.getTitle())) {
                    process(projectPath, dataPath, project);
                    // The title is recorded only after process returns, so a failed import does
                    // not add it to the exclusions.
                    excludedEntries.add(run.getTitle());
                } else {
                    logger.debug("Project with name: {} was excluded from import", project.getName());
                }
            });
        } catch (Exception e) {
            logger.error("Failed to import package {}", migrationInfoEntry.getKey(), e);
            throw new FailedImportException();
        }
    }

    private void process(Path projectPath, Path dataPath, Project project) {
        // CREATE_NEW_ENTITIES is used with empty maps for both mapping arguments.
        ImportConfiguration importConfig = new ImportConfiguration(PackageImportMode.CREATE_NEW_ENTITIES, Collections.emptyMap(), Collections.emptyMap());
        ProjectImportResults importedProject = importerService.importProject(project, SecurityUtils.getCurrentUserName(), projectPath.toFile(), importConfig);
        if (dataPath != null) {
            saveMainData(dataPath, importedProject);
        }
    }

    private void saveMainData(Path dataPath, ProjectImportResults importedProject) {
        try {
            byte[] bytes = Files.readAllBytes(dataPath);
            // The whole file is read into memory and parsed as UTF-8 with a comma separator.
            ParsingCVSFileSource parsingCVSFileSource = new ParsingCVSFileSource(new ByteArrayInputStream(bytes), dataPath.getFileName().toString(), Charsets.UTF_8.name(), ",", false);
            addDataToRuns(dataPath.getFileName().toString(), importedProject, parsingCVSFileSource);
        } catch (IOException e) {
            logger.error("Failed to save main data {}", dataPath.getFileName().toString(), e);
            throw new FailedImportException();
        }
    }

    private void addDataToRuns(String dataFileName, ProjectImportResults importedProject, ParsingCVSFileSource parsingCVSFileSource) {
        // The same parsed source is attached to each imported run. The checked IOException is
        // caught inside the lambda because forEach cannot throw it, and a failure on one run stops
        // the remaining runs.
        importedProject.getImportedRuns().forEach(importedRun -> {
            try {
                fileBaseService.createAndSaveFileEntity(parsingCVSFileSource, importedRun, FileDataType.MAIN_DATA, true);
            } catch (IOException e) {
                logger.error("Failed to save main data {} for the run {}", dataFileName, importedRun.getUuid(), e);
                throw new FailedImportException();
            }
        });
    }
}
