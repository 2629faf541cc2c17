/*
 * Downloads a bundle jar into a directory built from the configured bundle dir and the artifact's
 * gav path. It then saves the bundle record with a fresh creation date, reads the jar, and passes
 * the jar content and Maven model to the import service. Both public methods run in a new
 * transaction, so the bundle save and the config import commit or roll back together, separately
 * from any caller's transaction. Any failure is logged and rethrown as a RuntimeException.
 */
package com.dorsadex.service.machine.bundle.impl;

import com.zallero.requester.model.machine.MachineConfigBundle;
import com.dorsadex.repository.machine.bundle.IMachineConfigBundleRepository;
import com.dorsadex.service.artifact.repo.ArtifactInfo;
import com.dorsadex.service.artifact.repo.IArtifactRepositoryService;
import com.dorsadex.service.machine.bundle.IMachineConfigBundleImportService;
import com.dorsadex.service.machine.bundle.IMachineConfigBundleSyncService;
import com.dorsadex.service.machine.bundle.jar.ConfigBundleJarContent;
import com.dorsadex.service.machine.bundle.jar.ConfigBundleJarReader;
import com.dorsadex.service.properties.MachineBundleProperties;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

import org.apache.maven.model.Model;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MachineConfigBundleSyncService implements IMachineConfigBundleSyncService {
	private static final Logger logger = LoggerFactory.getLogger(MachineConfigBundleSyncService.class);

	private final IArtifactRepositoryService artifactRepositoryService;
	private final IMachineConfigBundleRepository configBundleRepository;
	private final ConfigBundleJarReader bundleJarReader;
	private final MachineBundleProperties machineBundleProperties;
	private final IMachineConfigBundleImportService bundleImportService;

	@Autowired
	public MachineConfigBundleSyncService(IArtifactRepositoryService artifactRepositoryService, IMachineConfigBundleRepository configBundleRepository,
			ConfigBundleJarReader bundleJarReader, MachineBundleProperties machineBundleProperties, IMachineConfigBundleImportService bundleImportService) {
		this.artifactRepositoryService = artifactRepositoryService;
		this.configBundleRepository = configBundleRepository;
		this.bundleJarReader = bundleJarReader;
		this.machineBundleProperties = machineBundleProperties;
		this.bundleImportService = bundleImportService;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void downloadAndImportConfigBundle(ArtifactInfo artifact) {
		// A new bundle carries only the artifact's gav before the shared path below saves it.
		MachineConfigBundle bundle = new MachineConfigBundle();
		bundle.setGav(artifact.getGav());
		// This is a call within the same object, so it does not pass through the Spring proxy; it
		// runs inside the transaction already started for this method.
		downloadAndReImportConfigBundle(bundle, artifact);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void downloadAndReImportConfigBundle(final MachineConfigBundle bundle, final ArtifactInfo artifact) {
		try {
			final Path targetDir = Paths.get(machineBundleProperties.getConfigBundleDir(), artifact.getGavAsPath());
			final Path jarFile = artifactRepositoryService.downloadArtifact(artifact, targetDir);
			// The date is reset on every import and re-import, so it reflects the latest download
			// rather than the first.
			bundle.setCreationDate(new Date());

			// The bundle is saved before the jar is read. If the pom is missing, the transaction
			// still commits with the bundle stored and no configs imported.
			configBundleRepository.saveOrUpdate(bundle);
			logger.debug("Creating or updating bundle {} for artifact {}", bundle, artifact);

			final ConfigBundleJarContent bundleContent = bundleJarReader.readBundleInfoFromJar(jarFile);
			final Model model = bundleContent.getModel();

			if (model == null) {
				logger.error("Can't find pom.xml in META-INF in file {}. Skip import", jarFile);
			} else {
				bundleImportService.importMachineConfigsFromBundle(bundle, bundleContent, model);
			}
		} catch (Exception e) {
			logger.error("Error downloading/importing machine config bundle {}", artifact.getGav(), e);
			// Rethrowing an unchecked exception rolls back this method's new transaction;
			// MachineConfigBundleService catches it per artifact and carries on with the next one.
			throw new RuntimeException("Failed to import bundle " + artifact.getGav(), e);
		}
	}
}
