/*
 * Builds converter chains from one registry list that interleaves version strings with
 * IBidirectionalProjectXmlConverter objects, with the versions expected in ascending order. For a
 * requested version, the converters that follow its closest listed version up to the end of the
 * list form the chain. Forward conversion applies that chain in list order, and backwards
 * conversion applies it in reverse. Versions with no converter between them are grouped under one
 * "; "-joined label, and a label containing the version reported by VersionReader gets the
 * identity converter.
 */
package com.dorsadex.requester.service.xml.packageconversion.impl;

import com.zallero.requester.service.system.VersionReader;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.dorsadex.requester.service.packageconversion.IBidirectionalProjectXmlConverter;
import com.dorsadex.requester.service.packageconversion.IPackageConversionRegistryService;
import com.dorsadex.requester.service.packageconversion.IPackagedProjectConverter;
import com.dorsadex.version.VersionComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PackageConversionRegistryService implements IPackageConversionRegistryService {
	private static final Logger logger = LoggerFactory.getLogger(PackageConversionRegistryService.class);

	private static final String VERSION_LIST_SEPARATOR = "; ";
	
	private final List<Object> registryRecords;
	
	private final List<String> sortedVersions = new ArrayList<String>();

	@Autowired
	private VersionReader versionReader;

	/**
	 * Records are kept as given. The version strings are copied into sortedVersions in the same
	 * order, so that list is only sorted if the registry lists its versions ascending.
	 */
	public PackageConversionRegistryService(List<Object> registryRecords) {
		super();
		this.registryRecords = registryRecords;
		for (Object record : registryRecords) {
			if(record instanceof String) {
				sortedVersions.add((String) record);
			}
		}
	}

	@Override
	public List<String> getGroupedVersionLabels() {
		// Example: for ["1.0","1.1",C1,"2.0",C2,C3,"3.0"] the groups are [1.0,1.1], [2.0] and
		// [3.0], giving the labels "1.0; 1.1", "2.0" and "3.0". The isEmpty check stops
		// consecutive converters such as C2 and C3 from opening empty groups.
		List<List<String>> groups = new ArrayList<List<String>>();
		List<String> versionGroup = new ArrayList<String>();
		groups.add(versionGroup);

		for (Object record : registryRecords) {
			if (record instanceof String) {
				versionGroup.add((String) record);
			} else if (!versionGroup.isEmpty()) {
				versionGroup = new ArrayList<String>();
				groups.add(versionGroup);
			}
		}

		List<String> res = new ArrayList<String>();
		for(List<String> group : groups) {
			String joinedVersions = Joiner.on(VERSION_LIST_SEPARATOR).join(group);
			res.add(joinedVersions);
		}
		return res;
	}

	@Override
	public IPackagedProjectConverter createBackwardsConverter(String targetVersion) {
		// The target may be a grouped label. With current version "1.1" and target "1.0; 1.1", no
		// conversion chain is built.
		if(isCurrentVersionEqualsToTarget(targetVersion)) {
			return PackagedProjectConverters.IDENTITY_CONVERTER;
		}
		// The chain comes back in registry order, and the backwards adapter's composite runs it
		// last-to-first, from the newest converter down to the target.
		List<IBidirectionalProjectXmlConverter> reversedConverters = getConverterChain(targetVersion);

		logger.debug("Used chain of {} converters for target version {}", reversedConverters.size(), targetVersion);

		return PackagedProjectConverters.createUnidirectionalConverter(reversedConverters, false);
	}

	@Override
	public IPackagedProjectConverter createForwardConverter(String sourceVersion) {
		if(isCurrentVersionEqualsToTarget(sourceVersion)) {
			return PackagedProjectConverters.IDENTITY_CONVERTER;
		}
		List<IBidirectionalProjectXmlConverter> reversedConverters = getConverterChain(sourceVersion);

		logger.debug("Used chain of {} converters for source version {}", reversedConverters.size(), sourceVersion);

		// With true, the composite applies the chain in registry order, from the source version
		// upward.
		return PackagedProjectConverters.createUnidirectionalConverter(reversedConverters, true);
	}

	@Override
	public List<String> getWarningMessages(String targetVersion) {
		// Here the whole label is compared with the current version rather than being split, so a
		// grouped label containing the current version still goes on to build a chain.
		if(targetVersion.equals(versionReader.getVersion())) {
			return Collections.emptyList();
		}
		List<IBidirectionalProjectXmlConverter> reversedConverters = getConverterChain(targetVersion);
		
		// The LinkedHashSet keeps warnings in first-seen order along the chain and drops repeats.
		Set<String> res = new LinkedHashSet<String>();
		for(IBidirectionalProjectXmlConverter converter : reversedConverters) {
			res.addAll(converter.getBackwardsConversionWarnings());
		}
		return new ArrayList<String>(res);
	}
	
	@Override
	public String getClosestVersion(String version) {
		// Only the first version of a grouped label is compared. Example with versions 1.0, 2.0
		// and 3.0: "2.5; 2.6" resolves to 2.0, "4.0" to 3.0, and "0.5" to 1.0. sortedVersions must
		// not be empty, or get(0) throws.
		String firstVersionPart = Iterables.getFirst(Splitter.on(VERSION_LIST_SEPARATOR).split(version), null);
		String res = sortedVersions.get(0);
		for(int i=1;i<sortedVersions.size();i++) {
			int comparisonRes = VersionComparator.INSTANCE.compare(sortedVersions.get(i), firstVersionPart);
			if(comparisonRes == 0) {
				// The comparator can report equality for strings that differ, so the requested
				// text itself is returned, and getConverterChain then matches it with equals.
				res = firstVersionPart;
				break;
			}
			else if(comparisonRes > 0) {
				res = sortedVersions.get(i-1);
				logger.debug("Using {} version instead of {} for conversion", res, version);
				break;
			}
			res = sortedVersions.get(i);
		}
		return res;
	}

	/**
	 * Walks the registry from the end, collecting converters until it reaches the closest version
	 * string, then restores registry order. For ["1.0",C1,"2.0",C2,"3.0"], closest "2.0" gives
	 * [C2] and closest "1.0" gives [C1,C2]. If no version string equals the closest version, every
	 * converter is collected.
	 */
	private List<IBidirectionalProjectXmlConverter> getConverterChain(String targetVersion) {
		String closestVersion = getClosestVersion(targetVersion);
		List<IBidirectionalProjectXmlConverter> converters = new ArrayList<IBidirectionalProjectXmlConverter>();
		for (Object record : Lists.reverse(registryRecords)) {
			if (!(record instanceof String)) {
				// Any record that is not a String must be a converter, otherwise this cast throws
				// ClassCastException.
				converters.add(((IBidirectionalProjectXmlConverter) record));
				continue;
			}
			String version = (String) record;
			if (version.equals(closestVersion)) {
				break;
			}
		}
		return Lists.reverse(converters);
	}

	private boolean isCurrentVersionEqualsToTarget(String targetVersion) {
		String currentVersion = versionReader.getVersion();
		// Splitting on "; " lets a grouped label match when any one of its versions equals the
		// current version.
		Iterable<String> targetVersions = Splitter.on(VERSION_LIST_SEPARATOR).split(targetVersion);
		return Iterables.contains(targetVersions, currentVersion);
	}
}
