/*
 * Declares a one-way conversion of project XML text and the warnings that it reports.
 */
package com.dorsadex.requester.service.packageconversion;

import java.util.Set;

public interface IPackagedProjectConverter {
	String convert(String inputXml);

	Set<String> getWarningMessages();
}
