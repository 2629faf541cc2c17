/*
 * Three ways an import can settle a conflict with existing data.
 */
package com.zallero.requester.service.project.dto;

public enum PackageImportConflictResolution {
	CREATE_WITH_NEW_NAME, REPLACE_EXISTING, SKIP_IMPORT;
}
