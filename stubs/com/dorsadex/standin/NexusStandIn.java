// Stand-in for the Nexus artifact repository (the repository server that NexusService reaches at
// the setting nexus.url for the plugin bundles and the machine configuration bundles). It serves
// the repository index and the artifact downloads of Nexus' REST API on this machine from local
// folders laid out as Maven repositories, one folder per repository.
package com.dorsadex.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Component;

import com.google.gson.Gson;

/**
 * Repositories are the folders under {@code nexus.standin.dir}; those named in
 * {@code nexus.standin.repositories} are created at start. Every call but an artifact download
 * needs the basic authentication of one of the {@code nexus.standin.users} ({@code user:password},
 * comma separated).
 */
@Component
public class NexusStandIn extends LocalBinaryHttpStandIn implements BeanPostProcessor {

	private static final String REPOSITORIES = "/service/local/repositories/";

	private static final String INDEX_CONTENT = "index_content";

	private static final String CONTENT = "content";

	private static final String MAVEN_METADATA = "maven-metadata";

	private static final List<String> CHECKSUM_EXTENSIONS = Arrays.asList("md5", "sha1", "sha256", "sha512", "asc");

	private static final Pattern SNAPSHOT_TIMESTAMP = Pattern.compile("\\d{8}\\.\\d{6}-\\d+");

	private static final Gson GSON = new Gson();

	@Value("${nexus.url:}")
	private String nexusUrl;

	@Value("${nexus.standin.enabled:true}")
	private boolean enabled;

	@Value("${nexus.standin.dir:${java.io.tmpdir}/nexus-standin}")
	private String dir;

	@Value("${nexus.standin.repositories:${webharvest.plugins.repo:plugins},"
			+ "${webharvest.machine.config.bundle.release.repo:releases},${webharvest.machine.config.bundle.snapshot.repo:snapshots}}")
	private String repositories;

	@Value("${nexus.standin.users:${nexus.user:}:${nexus.password:}}")
	private String users;

	private File root;

	private final Map<String, String> members = new HashMap<>();

	@PostConstruct
	public void init() {
		if (!enabled || nexusUrl == null || nexusUrl.trim().isEmpty()) {
			return;
		}
		root = new File(dir);
		for (String repository : repositories.split(",")) {
			if (!repository.trim().isEmpty()) {
				new File(root, repository.trim()).mkdirs();
			}
		}
		for (String member : users.split(",")) {
			int colon = member.indexOf(':');
			if (colon > 0) {
				members.put(member.substring(0, colon).trim(), member.substring(colon + 1));
			}
		}
		start(nexusUrl);
	}

	/** The stand-in is a post-processor only so that it is up before the services that list artifacts at start. */
	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) {
		return bean;
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) {
		return bean;
	}

	@PreDestroy
	public void destroy() {
		stop();
	}

	@Override
	protected Response handle(Request request) {
		if (!isAuthenticated(request.header("Authorization")) && !isAnonymousDownload(request)) {
			return text(401, "Unauthorized").header("WWW-Authenticate", "BASIC realm=\"Sonatype Nexus Repository Manager API\"");
		}
		if (!"GET".equals(request.method) || !request.path.startsWith(REPOSITORIES)) {
			return text(404, "Not Found");
		}
		String rest = request.path.substring(REPOSITORIES.length());
		String[] parts = rest.split("/", 3);
		if (parts.length < 2) {
			return text(404, "Not Found");
		}
		File repository = new File(root, parts[0]);
		if (parts[0].isEmpty() || parts[0].startsWith(".") || !repository.isDirectory()) {
			return text(404, "Repository not found: " + parts[0]);
		}
		String itemPath = "/" + (parts.length > 2 ? parts[2] : "");
		Path item = repository.toPath().resolve(itemPath.substring(1)).normalize();
		if (!item.startsWith(repository.toPath().normalize())) {
			return text(400, "Bad path");
		}
		try {
			if (INDEX_CONTENT.equals(parts[1]) && Files.isDirectory(item)) {
				Map<String, Object> response = new LinkedHashMap<>();
				response.put("data", indexNode(repository.toPath(), item));
				return new Response(200, GSON.toJson(response).getBytes(StandardCharsets.UTF_8))
						.header("Content-Type", "application/json;charset=UTF-8");
			}
			if (CONTENT.equals(parts[1]) && Files.isRegularFile(item)) {
				return new Response(200, Files.readAllBytes(item)).header("Content-Type", contentType(item));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return text(404, "Item not found on path " + itemPath);
	}

	/** Artifact downloads are open to anonymous users, as Nexus' anonymous access gives them by default. */
	private static boolean isAnonymousDownload(Request request) {
		String[] parts = request.path.startsWith(REPOSITORIES) ? request.path.substring(REPOSITORIES.length()).split("/", 3) : new String[0];
		return "GET".equals(request.method) && parts.length > 1 && CONTENT.equals(parts[1]);
	}

	private boolean isAuthenticated(String authorization) {
		if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
			return false;
		}
		String decoded;
		try {
			decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return false;
		}
		int colon = decoded.indexOf(':');
		return colon > 0 && decoded.substring(colon + 1).equals(members.get(decoded.substring(0, colon)));
	}

	/**
	 * The node of a folder: an artifact folder with its versions and their files, else a group
	 * whose sub-folders are listed without their content.
	 */
	private Map<String, Object> indexNode(Path repository, Path folder) throws IOException {
		if (!folder.equals(repository) && isArtifactFolder(folder)) {
			return artifactNode(repository, folder);
		}
		Map<String, Object> node = node("G", false, folder.equals(repository) ? "/" : folder.getFileName().toString(),
				repositoryPath(repository, folder) + (folder.equals(repository) ? "" : "/"));
		List<Map<String, Object>> children = new ArrayList<>();
		for (Path child : sorted(folder)) {
			if (Files.isDirectory(child)) {
				children.add(isArtifactFolder(child) ? artifactNode(repository, child)
						: node("G", false, child.getFileName().toString(), repositoryPath(repository, child) + "/"));
			}
		}
		node.put("children", children);
		return node;
	}

	private Map<String, Object> artifactNode(Path repository, Path artifactFolder) throws IOException {
		String artifactId = artifactFolder.getFileName().toString();
		String groupId = repositoryPath(repository, artifactFolder.getParent()).substring(1).replace('/', '.');
		Map<String, Object> artifact = node("A", false, artifactId, repositoryPath(repository, artifactFolder) + "/");
		artifact.put("groupId", groupId);
		artifact.put("artifactId", artifactId);
		List<Map<String, Object>> versions = new ArrayList<>();
		for (Path versionFolder : sorted(artifactFolder)) {
			if (!Files.isDirectory(versionFolder)) {
				continue;
			}
			String version = versionFolder.getFileName().toString();
			Map<String, Object> versionNode = node("V", false, version, repositoryPath(repository, versionFolder) + "/");
			versionNode.put("groupId", groupId);
			versionNode.put("artifactId", artifactId);
			versionNode.put("version", version);
			List<Map<String, Object>> files = new ArrayList<>();
			for (Path file : sorted(versionFolder)) {
				Map<String, Object> fileNode = fileNode(repository, file, groupId, artifactId, version);
				if (fileNode != null) {
					files.add(fileNode);
				}
			}
			versionNode.put("children", files);
			versions.add(versionNode);
		}
		artifact.put("children", versions);
		return artifact;
	}

	/**
	 * A file named {@code artifactId-version[-classifier].extension} (a snapshot's version may be
	 * its timestamp); checksums and metadata are no artifacts.
	 */
	private Map<String, Object> fileNode(Path repository, Path file, String groupId, String artifactId, String version) {
		String name = file.getFileName().toString();
		int dot = name.lastIndexOf('.');
		if (!Files.isRegularFile(file) || dot < 0 || name.startsWith(MAVEN_METADATA) || !name.startsWith(artifactId + "-")) {
			return null;
		}
		String extension = name.substring(dot + 1);
		if (CHECKSUM_EXTENSIONS.contains(extension)) {
			return null;
		}
		String rest = name.substring(artifactId.length() + 1, dot);
		String tail;
		if (rest.startsWith(version)) {
			tail = rest.substring(version.length());
		} else if (version.endsWith("-SNAPSHOT") && rest.startsWith(version.substring(0, version.length() - "SNAPSHOT".length()))) {
			String afterBase = rest.substring(version.length() - "SNAPSHOT".length());
			String[] timestamp = afterBase.split("-", 3);
			if (timestamp.length < 2 || !SNAPSHOT_TIMESTAMP.matcher(timestamp[0] + "-" + timestamp[1]).matches()) {
				return null;
			}
			tail = timestamp.length > 2 ? "-" + timestamp[2] : "";
		} else {
			return null;
		}
		if (!tail.isEmpty() && !tail.startsWith("-")) {
			return null;
		}
		Map<String, Object> node = node("artifact", true, name, repositoryPath(repository, file));
		node.put("groupId", groupId);
		node.put("artifactId", artifactId);
		node.put("version", version);
		node.put("packaging", extension);
		node.put("extension", extension);
		if (!tail.isEmpty()) {
			node.put("classifier", tail.substring(1));
		}
		return node;
	}

	/** A folder holding version folders whose files are named after it. */
	private boolean isArtifactFolder(Path folder) throws IOException {
		String artifactId = folder.getFileName().toString();
		if (Files.isRegularFile(folder.resolve(MAVEN_METADATA + ".xml"))) {
			return true;
		}
		for (Path versionFolder : sorted(folder)) {
			if (Files.isDirectory(versionFolder)) {
				for (Path file : sorted(versionFolder)) {
					if (Files.isRegularFile(file) && file.getFileName().toString().startsWith(artifactId + "-")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static Map<String, Object> node(String type, boolean leaf, String nodeName, String path) {
		Map<String, Object> node = new LinkedHashMap<>();
		node.put("type", type);
		node.put("leaf", leaf);
		node.put("nodeName", nodeName);
		node.put("path", path);
		return node;
	}

	private static String repositoryPath(Path repository, Path item) {
		return "/" + repository.relativize(item).toString().replace(File.separatorChar, '/');
	}

	private static List<Path> sorted(Path folder) throws IOException {
		List<Path> children = new ArrayList<>();
		try (java.util.stream.Stream<Path> list = Files.list(folder)) {
			list.filter(path -> !path.getFileName().toString().startsWith(".")).sorted().forEach(children::add);
		}
		return children;
	}

	private static String contentType(Path file) {
		String name = file.getFileName().toString();
		if (name.endsWith(".jar")) {
			return "application/java-archive";
		}
		if (name.endsWith(".pom") || name.endsWith(".xml")) {
			return "application/xml";
		}
		return "application/octet-stream";
	}

	private static Response text(int status, String message) {
		return new Response(status, message.getBytes(StandardCharsets.UTF_8)).header("Content-Type", "text/plain;charset=UTF-8");
	}
}
