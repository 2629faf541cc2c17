/*
 * Writes a backup of runs into a configured folder. It collects draft runs and root runs in backup
 * statuses, deletes the files already in the folder, then exports one run per distinct campaign.
 * Each export writes a zip package named after the run uuid, plus a csv with the same base name
 * when the run has a main-data file with a data store. backUpAll runs in its own new transaction,
 * and any IO failure while cleaning or writing is rethrown as MigrationException.
 */
package com.dorsadex.service.migration;

import com.zallero.model.DataStore;
import com.zallero.requester.model.FileBase;
import com.zallero.requester.model.FileEntity;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.FileDataType;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.project.Project;
import com.zallero.requester.service.file.IFileBaseService;
import com.zallero.requester.service.project.IPackageService;
import com.zallero.requester.service.project.dto.ProjectConversionResult;
import com.zallero.requester.service.system.VersionReader;
import com.zallero.dorsadex.repository.run.IRunRepository;
import com.dorsadex.service.migration.exception.MigrationException;
import com.dorsadex.service.migration.packages.IPackageFileService;
import com.dorsadex.service.migration.packages.PackageContentGenerationResult;
import com.dorsadex.service.migration.util.BackupDirectoryUtil;
import com.dorsadex.service.properties.MigrationProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BPExportService {
    private static final Logger logger = LoggerFactory.getLogger(BPExportService.class);

    private final IPackageService packageService;
    private final VersionReader versionReader;
    private final IPackageFileService packageFileService;
    private final IFileBaseService fileBaseService;
    private final MigrationProperties migrationProperties;
    private final IRunRepository runRepository;

    @Autowired
    public BPExportService(IPackageService packageService, VersionReader versionReader, IPackageFileService packageFileService, MigrationProperties migrationProperties, IRunRepository runRepository, IFileBaseService fileBaseService) {
        this.packageService = packageService;
        this.versionReader = versionReader;
        this.packageFileService = packageFileService;
        this.migrationProperties = migrationProperties;
        this.runRepository = runRepository;
        this.fileBaseService = fileBaseService;
    }

    /**
     * REQUIRES_NEW gives the backup its own transaction, independent of any transaction the caller
     * has. A missing folder property only logs an error and returns, without throwing.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void backUpAll() {
        String backupExportFolder = migrationProperties.getBackupExportFolder();
        if (backupExportFolder == null) {
            logger.error("Backup folder does not configure. Override backup.export.folder property.");
            return;
        }

        Path backupExportFolderPath = BackupDirectoryUtil.checkFolder(migrationProperties.getBackupExportFolder());
        // The list returned here is extended with addAll, so the repository must return a
        // modifiable list. Draft runs come first, which matters for the per-campaign dedup in
        // processRuns.
        List<Run> runs = runRepository.findByProperty("status", RunStatusEnum.DRAFT);
        runs.addAll(runRepository.findRootRunsByEndDateAndStatuses(null, RunStatusEnum.BACKUP_STATUSES.toArray(new RunStatusEnum[RunStatusEnum.BACKUP_STATUSES.size()])));
        // The folder is cleaned only when there is something to export, so an empty result leaves
        // the previous backup files in place.
        if (!runs.isEmpty()) {
            try {
                cleanDirectory(backupExportFolderPath);
            } catch (IOException e) {
                logger.error("Clean directory for export was failed", e);
                throw new MigrationException(e.getMessage(), e);
            }
            processRuns(backupExportFolderPath, runs);
        }
    }

    /**
     * Only the first run in list order is exported for each campaign id. For example, runs A
     * (campaign 5), B (campaign 5) and C (campaign 7) produce packages for A and C only.
     */
    private void processRuns(Path backupExportFolder, List<Run> rootRunsByEndDateAndStatuses) {
        Set<Long> uniqueCampaignIds = new HashSet<>();
        for (Run run : rootRunsByEndDateAndStatuses) {
            Long campaignUniqueId = run.getCampaign().getId();
            if (!uniqueCampaignIds.contains(campaignUniqueId)) {
                uniqueCampaignIds.add(campaignUniqueId);
                logger.debug("Creating package for campaign id {} run uuid {}", campaignUniqueId, run.getUuid());
                createProjectFromRun(backupExportFolder, run, campaignUniqueId);
            }
        }
    }

    private void createProjectFromRun(Path backupExportFolder, Run run, Long campaignUniqueId) {
        ProjectConversionResult projectFromRun = packageService.createProjectFromRun(run.getUuid(), campaignUniqueId);

        Project project = projectFromRun.getProject();
        // Maps each business-process run id to its campaign id; this map is passed to the zip
        // export.
        Map<Long, Long> runCampaignIndex = new HashMap<>();
        for (Run bp : project.getBusinessProcesses()) {
            Long campaignId = bp.getCampaign().getId();
            runCampaignIndex.put(bp.getId(), campaignId);

        }
        try {
            PackageContentGenerationResult generationResult = packageFileService.exportProjectToZip(project, runCampaignIndex, versionReader.getVersion());
            // Try-with-resources closes the generated stream once it has been written to disk.
            try (ByteArrayOutputStream byteArrayOutputStream = generationResult.getOutStream()) {
                saveToStorage(backupExportFolder, run, byteArrayOutputStream, ".zip");
            }
        } catch (IOException e) {
            logger.error("Creating project from run {} failed", run.getUuid(), e);
            throw new MigrationException(e.getMessage(), e);
        }

        List<FileBase> fileBases = fileBaseService.getByRun(run);
        // Every FileBase returned for the run must be a FileEntity, or the cast throws. Only the
        // first MAIN_DATA file is used, and no csv is written when none exists.
        Optional<FileBase> inputData = fileBases.stream().filter(fileBase -> ((FileEntity) fileBase).getFileDataType() == FileDataType.MAIN_DATA).findFirst();
        inputData.ifPresent(data -> {
            // A main-data file without a data store also produces no csv.
            Optional<DataStore> dataStoreOptional = Optional.ofNullable(data.getDataStore());
            dataStoreOptional.ifPresent(dataStore -> saveDataStoreToStorage(backupExportFolder, run, dataStore));
        });
    }

    private void saveDataStoreToStorage(Path backupExportFolder, Run run, DataStore dataStore) {
        byte[] bytes = dataStore.getValue();
        // Wraps the raw bytes in a stream so that the same saveToStorage used for zips can write
        // the csv.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(bytes.length);
        byteArrayOutputStream.write(bytes, 0, bytes.length);
        try {
            saveToStorage(backupExportFolder, run, byteArrayOutputStream, ".csv");
        } catch (IOException e) {
            logger.error("Creating input data file from run {} failed", run.getUuid(), e);
            throw new MigrationException(e.getMessage(), e);
        }
    }

    /**
     * Only files are deleted (visitFile); directories, including nested ones, are left in place
     * but emptied of files.
     */
    private void cleanDirectory(Path backupExportFolderPath) throws IOException {
        Files.walkFileTree(backupExportFolderPath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes basicFileAttributes) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

        });
    }

    private void saveToStorage(Path backupExportFolder, Run run, ByteArrayOutputStream byteArrayOutputStream, String extension) throws IOException {
        // The path is the absolute folder, a separator, "package-" plus the run uuid, then the
        // extension. A run with uuid abc gives package-abc.zip and package-abc.csv.
        Path newFilePath = Paths.get(backupExportFolder.toAbsolutePath().toString() + File.separator + createFileName(run) + extension);
        // createFile fails with an IOException if the file already exists, which is why backUpAll
        // cleans the folder before exporting.
        Files.createFile(newFilePath);
        Files.write(newFilePath, byteArrayOutputStream.toByteArray());
    }

    private String createFileName(Run run) {
        return "package-" + run.getUuid();
    }
}
