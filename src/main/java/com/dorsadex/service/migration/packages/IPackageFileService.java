/*
 * Contract for building a project's zip package in memory, optionally for a given target version.
 */
package com.dorsadex.service.migration.packages;

import com.zallero.requester.model.project.Project;

import java.util.Map;

public interface IPackageFileService {
    PackageContentGenerationResult exportProjectToZip(Project project, Map<Long, Long> runCampaignIndex,
	    String targetVersion);
}
