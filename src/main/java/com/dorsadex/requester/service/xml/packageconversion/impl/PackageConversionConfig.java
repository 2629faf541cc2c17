package com.dorsadex.requester.service.xml.packageconversion.impl;

import com.zallero.requester.service.system.VersionReader;
import com.dorsadex.requester.service.packageconversion.IPackageConversionRegistryService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The package conversion registry. It holds the installed version only, with no converter yet, so packages
 * of that version are taken as they are and older ones are read from the closest registered version.
 */
@Configuration
public class PackageConversionConfig {

	@Bean
	public IPackageConversionRegistryService packageConversionRegistryService(VersionReader versionReader) {
		// The registry's only entry is the running version as VersionReader reports it. No
		// converter record follows it.
		List<Object> registryRecords = new ArrayList<Object>();
		registryRecords.add(versionReader.getVersion());
		return new PackageConversionRegistryService(registryRecords);
	}
}
