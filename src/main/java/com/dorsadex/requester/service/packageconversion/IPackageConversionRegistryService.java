/*
 * Declares how forward and backwards project converters are created from a version string, along
 * with grouped version labels, warnings for each version and the closest known version.
 */
package com.dorsadex.requester.service.packageconversion;

import java.util.List;

public interface IPackageConversionRegistryService {
	IPackagedProjectConverter createBackwardsConverter(String targetVersion);

	IPackagedProjectConverter createForwardConverter(String sourceVersion);

	List<String> getGroupedVersionLabels();

	List<String> getWarningMessages(String version);

	String getClosestVersion(String targetVersion);
}
