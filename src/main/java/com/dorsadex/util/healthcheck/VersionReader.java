/*
 * Turns a git properties stream into a ProjectInfo, putting "unknown" for each missing key; the
 * caller owns the stream, which is read but not closed here.
 */
package com.dorsadex.util.healthcheck;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the build information from git properties ({@code git.build.version},
 * {@code git.commit.id}, {@code git.commit.id.abbrev}, {@code git.branch}).
 */
public final class VersionReader {

	private static final String UNKNOWN = "unknown";

	private VersionReader() {
	}

	public static ProjectInfo readProjectInfo(InputStream gitProperties) throws IOException {
		if (gitProperties == null) {
			throw new IOException("Git properties of the build are missing");
		}
		Properties properties = new Properties();
		properties.load(gitProperties);
		String revision = properties.getProperty("git.commit.id", UNKNOWN);
		// Without an abbreviated id the first seven characters of the full id are used: a
		// 40-character id gives 7, and "unknown", exactly 7 long, stays whole.
		String shortRevision = properties.getProperty("git.commit.id.abbrev",
				revision.length() > 7 ? revision.substring(0, 7) : revision);
		return new ProjectInfo(properties.getProperty("git.build.version", UNKNOWN), revision, shortRevision,
				properties.getProperty("git.branch", UNKNOWN));
	}
}
