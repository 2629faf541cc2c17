package com.dorsadex.service.artifact.repo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * Provides interface to list and download artifacts from external maven repository
 */
public interface IArtifactRepositoryService {

    /**
     * Verifies that service is properly configured
     *
     * @return true if service is properly configured, false - otherwise
     */
    boolean isActivated();

    /**
     * Lists all artifacts in external repository
     *
     * @return list of all available artifacts in repository
     */
    List<ArtifactInfo> listAllArtifacts(String repository);

    /**
     * Downloads artifact to a local directory
     *
     * @param artifact  to download
     * @param targetDir to place artifact at
     * @return path to saved file
     */
    Path downloadArtifact(ArtifactInfo artifact, Path targetDir) throws IOException;
}
