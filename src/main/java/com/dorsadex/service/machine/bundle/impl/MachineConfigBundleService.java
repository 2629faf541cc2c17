/*
 * Scans the configured release and snapshot Maven repositories for config bundle artifacts and
 * passes each artifact to the sync service. Three entry points (async, scheduled and startup) all
 * funnel into one synchronized method, so imports on this bean run one at a time; the startup path
 * logs through ConfigLogger. A release artifact is imported only when no bundle with its gav
 * exists yet. Snapshot artifacts that already exist are re-imported on every run. After both
 * repositories are processed, the ByteCodeCache is cleaned.
 */
package com.dorsadex.service.machine.bundle.impl;

import com.zallero.requester.model.machine.MachineConfigBundle;
import com.dorsadex.repository.machine.bundle.IMachineConfigBundleRepository;
import com.dorsadex.service.artifact.repo.ArtifactInfo;
import com.dorsadex.service.artifact.repo.IArtifactRepositoryService;
import com.dorsadex.service.machine.bundle.IMachineConfigBundleService;
import com.dorsadex.service.machine.bundle.IMachineConfigBundleSyncService;
import com.dorsadex.service.properties.MachineBundleProperties;
import com.dorsadex.utils.logger.ConfigLogger;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.webharvest.cache.ByteCodeCache;

@Service
@Transactional
public class MachineConfigBundleService implements IMachineConfigBundleService {
    private static final Logger logger = LoggerFactory.getLogger(MachineConfigBundleService.class);

    @Autowired
    private IArtifactRepositoryService artifactRepositoryService;

    @Autowired
    private IMachineConfigBundleRepository configBundleRepository;

    @Autowired
    private IMachineConfigBundleSyncService syncService;

    @Autowired
    private MachineBundleProperties machineBundleProperties;

    @Override
    @Async
    public void startImportMachineConfigBundles() {
        // Called through the Spring proxy, this returns immediately and the import runs on an
        // executor thread.
        importMachineConfigBundles(logger);
    }

    @Override
    public boolean isImportFromRepositoryAvailable() {
        return artifactRepositoryService.isActivated();
    }

    /**
     * Unlike startImportMachineConfigBundles, this runs on the caller's thread and returns only
     * when the import finishes.
     */
    public void startImportMachineConfigBundleBySchedule() {
        importMachineConfigBundles(logger);
    }

    public void startImportMachineDuringStartup() {
        importMachineConfigBundles(ConfigLogger.logger);
    }

    /**
     * The logger parameter shadows the class field so each entry point chooses where messages go;
     * synchronized makes concurrent callers wait instead of importing the same artifacts twice.
     */
    private synchronized void importMachineConfigBundles(Logger logger) {
        if (!artifactRepositoryService.isActivated()) {
            logger.info("ArtifactRepositoryService is not activated - skip download machine config bundles");
            // Returning here also skips the cache clean at the end.
            return;
        }

        String releaseRepo = machineBundleProperties.getMachineConfigBundleReleaseRepository();
        // A null or empty property skips that repository.
        if (StringUtils.isNotEmpty(releaseRepo)) {
            importFromRepo(logger, releaseRepo, false);
        }

        String snapshotRepo = machineBundleProperties.getMachineConfigBundleSnapshotRepository();
        if (StringUtils.isNotEmpty(snapshotRepo)) {
            importFromRepo(logger, snapshotRepo, true);
        }

        // Runs after both repositories even when some artifacts failed, since each failure is
        // caught inside importFromRepo.
        ByteCodeCache.getInstance().cleanCache();
    }

    private void importFromRepo(Logger logger, String repo, boolean isSnapshotRepo) {
        final List<ArtifactInfo> artifacts = artifactRepositoryService.listAllArtifacts(repo);
        for (ArtifactInfo artifact : artifacts) {
            // Each artifact has its own try block, so one failure is logged and the loop moves on;
            // the sync methods run in a new transaction, so only that artifact's work rolls back.
            try {
                MachineConfigBundle bundle = configBundleRepository.getBundleByGav(artifact.getGav());

                // A gav with no stored bundle is imported from either repository.
                if (bundle == null) {
                    syncService.downloadAndImportConfigBundle(artifact);
                } else if (isSnapshotRepo) {
                    logger.debug("Bundle {} was already imported. Replacing again {}", bundle.getGav(), bundle.getCreationDate());
                    syncService.downloadAndReImportConfigBundle(bundle, artifact);
                }
            } catch (Exception e) {
                logger.error("Error during importing machine config bundles. Artifact : " + artifact.getGav(), e);
            }
        }
    }
}
