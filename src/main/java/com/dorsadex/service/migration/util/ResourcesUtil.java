/*
 * Scans an import folder recursively and pairs each zip package with the csv data file of the same
 * base name. The pairs are stored as BPImportInfo entries keyed by that base name. A missing
 * folder is created and gives an empty map, and I/O errors are logged rather than thrown.
 * Separately, it indexes a project's recorder scripts by UUID.
 */
package com.dorsadex.service.migration.util;

import com.zallero.requester.model.RecorderScript;
import com.zallero.requester.model.project.Project;
import com.dorsadex.service.migration.model.BPImportInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourcesUtil {

	private final static Logger logger = LoggerFactory.getLogger(ResourcesUtil.class);

	private static final String EXTENSION_CSV = "csv";
	private static final String EXTENSION_ZIP = "zip";

	private ResourcesUtil() {
	}

	/**
	 * Each call returns a new map, so results from earlier scans are not kept.
	 */
	public static Map<String, BPImportInfo> getImportDataMap(Path path) {
		Map<String, BPImportInfo> importDataMap = new HashMap<>();
		readResourcesFromDirectory(importDataMap, path);
		return importDataMap;
	}

	private static void readResourcesFromDirectory(Map<String, BPImportInfo> importDataMap, Path importFolderPath) {
		if (Files.exists(importFolderPath)) {
			try (Stream<Path> walk = Files.walk(importFolderPath)) {
				// Files.walk also enters subfolders, and keys use only the file name, so
				// same-named files in different subfolders share one entry.
				walk.filter(candidate -> Files.isRegularFile(candidate)).forEach(file -> {
					String filePath = file.getFileName().toString();
					// files without an extension are neither packages nor data files
					if (filePath.lastIndexOf(".") < 0) {
						return;
					}
					// The base name ends at the last dot, so "order.v2.zip" gives the key
					// "order.v2" and the extension "zip".
					String fileName = filePath.substring(0, filePath.lastIndexOf("."));

					String extension = filePath.substring(filePath.lastIndexOf(".") + 1);
					// The zip match is case-sensitive, so "A.ZIP" is skipped. The csv check
					// lowercases the extension and uses endsWith, so "CSV" also matches.
					// getOrDefault followed by putIfAbsent lets whichever of the two files is seen
					// first create the entry, and the second file fills in its own slot.
					if (extension.equals(EXTENSION_ZIP)) {
						BPImportInfo migrationInfo = importDataMap.getOrDefault(fileName, new BPImportInfo());
						migrationInfo.setPackageFile(filePath);
						importDataMap.putIfAbsent(fileName, migrationInfo);
					}

					if (extension.toLowerCase().endsWith(EXTENSION_CSV)) {
						BPImportInfo migrationInfo = importDataMap.getOrDefault(fileName, new BPImportInfo());
						migrationInfo.setDataFile(filePath);
						importDataMap.putIfAbsent(fileName, migrationInfo);
					}

				});
			} catch (IOException e) {
				logger.error("Failed to read file resources", e);
			}
		} else {
			try {
				Files.createDirectories(importFolderPath);
			} catch (IOException e) {
				logger.error("Failed to create directory for import", e);
			}
		}
	}

	/**
	 * Flattens every script list into one stream. When two scripts share a UUID, the merge
	 * function keeps the one met first in stream order.
	 */
	public static Map<String, RecorderScript> indexRecorderScriptsByUuid(Project project) {
		Map<String, List<RecorderScript>> usedRecorderScripts = project.getRecorderScripts();
		return usedRecorderScripts.values().stream().flatMap(Collection::stream)
				.collect(Collectors.toMap(RecorderScript::getUuid, Function.identity(), (rs1, rs2) -> rs1));
	}

}
