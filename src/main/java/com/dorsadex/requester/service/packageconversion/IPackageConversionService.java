/*
 * Declares conversion of a package, given as a File or a Package, to a PackageVersion, with the
 * result returned as a File.
 */
package com.dorsadex.requester.service.packageconversion;

import java.io.File;

public interface IPackageConversionService {
	File convertPackage(File inputFile, PackageVersion targetPackageVersion);

	File convertPackage(Package inputFile, PackageVersion targetPackageVersion);
}
