/*
 * Pairs the in-memory archive stream with warnings collected while building it. The stream is
 * fixed at construction, and warnings can be appended one at a time or in bulk. getWarningMessages
 * returns the live list, so changes callers make to it show up here.
 */
package com.dorsadex.service.migration.packages;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PackageContentGenerationResult {

	private final ByteArrayOutputStream outStream;
	private List<String> warningMessages = new ArrayList<>();

	public PackageContentGenerationResult(ByteArrayOutputStream outStream) {
		this.outStream = outStream;
	}

	public ByteArrayOutputStream getOutStream() {
		return outStream;
	}

	public void addWarningMessage(String msg) {
		warningMessages.add(msg);
	}

	public void addWarningMessages(Collection<String> messages) {
		warningMessages.addAll(messages);
	}

	public List<String> getWarningMessages() {
		return warningMessages;
	}
}
