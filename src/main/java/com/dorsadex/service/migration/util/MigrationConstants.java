/*
 * String constants for migration file naming: the XML extension, the recorder-mapping JSON file
 * name and the path delimiter.
 */
package com.dorsadex.service.migration.util;

public class MigrationConstants {
	public static final String XML_FILE_EXTENSION = ".xml";
	public static final String RECORDER_MAPPING_FILE_NAME = "recorderMapping.json";
	public static final String SLASH_DELIMETER = "/";
	
	private MigrationConstants() {
	}
}
