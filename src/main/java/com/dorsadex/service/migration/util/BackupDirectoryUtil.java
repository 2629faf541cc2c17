/*
 * Makes sure a backup folder exists and returns its path, creating it and any missing parent
 * folders when it is absent. If creation fails, the error is logged and rethrown as an unchecked
 * MigrationException.
 */
package com.dorsadex.service.migration.util;

import com.dorsadex.service.migration.exception.MigrationException;
import com.dorsadex.service.migration.job.BackUpMigration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupDirectoryUtil {
	private final static Logger logger = LoggerFactory.getLogger(BackUpMigration.class);

	private BackupDirectoryUtil() {

	}

	public static Path checkFolder(String folder) {
		Path path = Paths.get(folder);
		// NOFOLLOW_LINKS judges a symbolic link by the link itself, so an existing link is
		// returned without being followed.
		if (Files.notExists(path, LinkOption.NOFOLLOW_LINKS)) {
			try {
				Files.createDirectories(path);
			} catch (IOException e) {
				logger.error("Creating foldr for backup failed.");
				throw new MigrationException(e.getMessage(), e);
			}
		}

		return path;
	}
}
