/*
 * Lists and downloads jar artifacts from a remote Maven repository over HTTP through one shared
 * RestTemplate. init must run first, as the post-construct hook, because it sets the activated
 * flag and builds the template; listing and downloading throw IllegalStateException when not
 * activated. Listing walks the repository's index_content tree recursively from the root path,
 * collects jar artifacts found under version nodes, then sets each artifact's URI to the
 * repository's content path. Downloading reads the whole body into memory and writes it into the
 * target directory, replacing any existing file.
 */
package com.dorsadex.service.artifact.repo.nexus;

import com.dorsadex.service.artifact.repo.ArtifactInfo;
import com.dorsadex.service.artifact.repo.IArtifactRepositoryService;
import com.dorsadex.service.properties.MachineBundleProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.support.BasicAuthorizationInterceptor;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class NexusService implements IArtifactRepositoryService {

    private static final Logger logger = LoggerFactory.getLogger(NexusService.class);

    private RestTemplate restTemplate;

    private boolean activated;

    private final MachineBundleProperties machineBundleProperties;

    @Autowired
    public NexusService(MachineBundleProperties machineBundleProperties) {
        this.machineBundleProperties = machineBundleProperties;
    }

    @PostConstruct
    public void init() {
        // Activation needs the URL, username and password all non-blank; isNoneBlank is false if
        // any of them is null, empty or whitespace.
        activated = StringUtils.isNoneBlank(machineBundleProperties.getNexusUrl(),
                machineBundleProperties.getUsername(),
                machineBundleProperties.getPassword());
        // The template is built even when not activated, but credentials are attached only when
        // all three settings are present.
        restTemplate = new RestTemplate();
        if (activated) {
            // The interceptor adds a Basic Authorization header to every request this template
            // sends, so index calls and downloads are both authenticated.
            restTemplate.getInterceptors().add(
                    new BasicAuthorizationInterceptor(machineBundleProperties.getUsername(), machineBundleProperties.getPassword()));
        } else {
            logger.info("Nexus was not configured");
        }
    }

    @Override
    public boolean isActivated() {
        return activated;
    }

    @Override
    public List<ArtifactInfo> listAllArtifacts(String repository) {
        assertActivation();

        String baseUrl = getRepositoryBaseUrl(repository) + "index_content";
        List<ArtifactInfo> artifactList = new ArrayList<>();
        // The crawl starts at the root path "/" and fills the list in place.
        fillArtifactList(artifactList, baseUrl, "/");
        // URIs are assigned only after the whole crawl, once every artifact is collected.
        updateArtifactUri(artifactList, repository);
        return artifactList;
    }

    @Override
    public Path downloadArtifact(ArtifactInfo artifact, Path targetDir) throws IOException {
        assertActivation();

        // make directory if necessary
        if (!targetDir.toFile().exists()) {
            // createDirectories also creates any missing parent directories.
            Files.createDirectories(targetDir);
        }

        // setup file path
        Path artifactFilePath = targetDir.resolve(artifact.getFileName());
        // An existing file is only logged here; the copy below overwrites it.
        if (artifactFilePath.toFile().exists()) {
            logger.info("Replacing file {} as it already exists at {}", artifact.getGav(), artifactFilePath);
        }

        // download file
        byte[] jarContent = restTemplate.exchange(artifact.getArtifactUri(), HttpMethod.GET, new HttpEntity<>(new HttpHeaders()), byte[].class).getBody();
        logger.debug("Downloaded {} with file size {}", artifact, jarContent.length);

        // The whole artifact is held in memory as a byte array before writing;
        // copyInputStreamToFile creates missing parents and overwrites the destination.
        try (InputStream inputStream = new ByteArrayInputStream(jarContent)) {
            FileUtils.copyInputStreamToFile(inputStream, artifactFilePath.toFile());
        }
        return artifactFilePath;
    }

    /**
     * Guard shared by the public operations.
     */
    private void assertActivation() {
        if (!activated) {
            throw new IllegalStateException("NexusService is not activated");
        }
    }

    private String getRepositoryBaseUrl(String repository) {
        // No separator is added between the configured URL and "service", so the trailing slash
        // must come from configuration.
        return machineBundleProperties.getNexusUrl() + "service/local/repositories/" + repository + "/";
    }

    /**
     * Each call fetches one index node at baseUrl plus path, so there is one HTTP request per
     * group visited. Non-leaf groups that have a path recurse, artifact nodes are expanded, and
     * other nodes are skipped. A null data node or an empty child list ends that branch.
     */
    private void fillArtifactList(List<ArtifactInfo> artifactList, String baseUrl, String path) {
        IndexResponse res = restTemplate.getForObject(baseUrl + path, IndexResponse.class);
        if (res.getData() != null && CollectionUtils.isNotEmpty(res.getData().getChildren())) {
            for (IndexNode childNode : res.getData().getChildren()) {
                if (childNode.isGroup() && !childNode.isLeaf() && childNode.getPath() != null) {
                    fillArtifactList(artifactList, baseUrl, childNode.getPath());
                } else if (childNode.isArtifact()) {
                    addArtifactVersions(artifactList, childNode);
                }
            }
        }
    }

    /**
     * Only children flagged as versions are searched, and only their jar-packaged children are
     * added; other packagings are dropped.
     */
    private void addArtifactVersions(List<ArtifactInfo> artifactList, IndexNode childNode) {
        for (IndexNode versionNode : childNode.getChildren()) {
            if (versionNode.isVersion()) {
                for (IndexNode artifactNode : versionNode.getChildren()) {
                    if (artifactNode.isJarPackaging()) {
                        artifactList.add(artifactNode.getArtifactInfo());
                    }
                }
            }
        }
    }

    private void updateArtifactUri(List<ArtifactInfo> artifactList, String repository) {
        for (ArtifactInfo artifact : artifactList) {
            // Example: path "/a/b/1.0/b-1.0.jar" becomes
            // ".../repositories/releases/content/a/b/1.0/b-1.0.jar".
            artifact.setArtifactUri(getRepositoryBaseUrl(repository) + "content" + artifact.getPath());
        }
    }
}
