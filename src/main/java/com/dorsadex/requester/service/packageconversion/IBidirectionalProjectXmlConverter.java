package com.dorsadex.requester.service.packageconversion;

import java.util.Set;

/**
 * A reversible XML conversion step between two package versions.
 */
public interface IBidirectionalProjectXmlConverter {
	/**
	 * Conversion from source version to target version
	 */
	String convertForward(String inputXml);

	/**
	 * Conversion from target version to source version
	 */
	String convertBackwards(String inputXml);

	Set<String> getForwardConversionWarnings();

	Set<String> getBackwardsConversionWarnings();
}
