/*
 * Converts XML by evaluating a Groovy script for each direction, with each script loaded from a
 * Spring Resource. The script sees the input as the variable inputXml, and the string form of its
 * result becomes the output. A direction that has no script returns its input unchanged. The
 * warning sets are plain values supplied through setters and are empty by default; the scripts do
 * not produce them.
 */
package com.dorsadex.requester.service.xml.packageconversion.impl;

import com.dorsadex.requester.service.packageconversion.IBidirectionalProjectXmlConverter;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

public class GroovyXmlConverter implements IBidirectionalProjectXmlConverter {

	private static final Logger logger = LoggerFactory.getLogger(GroovyXmlConverter.class);

	private Resource forwardConversionScript;
	private Resource backwardsConversionScript;

	/**
	 * With these defaults the warning getters return an empty set rather than null, unless a
	 * setter passes null.
	 */
	private Set<String> forwardWarnings = Collections.emptySet();
	private Set<String> backwardsWarnings = Collections.emptySet();

	@Override
	public String convertForward(String inputXml) {
		if (forwardConversionScript == null) {
			return inputXml;
		}
		return convertWithGroovyScript(inputXml, forwardConversionScript);
	}

	@Override
	public String convertBackwards(String inputXml) {
		if (backwardsConversionScript == null) {
			return inputXml;
		}
		return convertWithGroovyScript(inputXml, backwardsConversionScript);
	}

	private String convertWithGroovyScript(String inputXml, Resource scriptResource) {
		// A new Binding and shell are made on every call, so no script variables carry over from
		// one conversion to the next.
		Binding binding = new Binding();
		binding.setVariable("inputXml", inputXml);
		GroovyShell shell = new GroovyShell(binding);
		try {
			// The script text is decoded with the platform default charset, because no charset is
			// given to the reader.
			InputStreamReader reader = new InputStreamReader(scriptResource.getInputStream());
			// If the script's last expression evaluates to null, toString throws. That failure,
			// like any read or evaluation failure, is rethrown as an IllegalArgumentException that
			// names the resource.
			String res = shell.evaluate(reader).toString();

			return res;
		} catch (Exception e) {
			throw new IllegalArgumentException("Failed to evaluate groovy script " + scriptResource, e);
		}
	}

	public Resource getForwardConversionScript() {
		return forwardConversionScript;
	}

	public void setForwardConversionScript(Resource forwardConversionScript) {
		this.forwardConversionScript = forwardConversionScript;
	}

	public Resource getBackwardsConversionScript() {
		return backwardsConversionScript;
	}

	public void setBackwardsConversionScript(Resource backwardsConversionScript) {
		this.backwardsConversionScript = backwardsConversionScript;
	}

	@Override
	public Set<String> getForwardConversionWarnings() {
		return forwardWarnings;
	}

	@Override
	public Set<String> getBackwardsConversionWarnings() {
		return backwardsWarnings;
	}

	public void setForwardWarnings(Set<String> forwardWarnings) {
		this.forwardWarnings = forwardWarnings;
	}

	public void setBackwardsWarnings(Set<String> backwardsWarnings) {
		this.backwardsWarnings = backwardsWarnings;
	}

	@Override
	public String toString() {
		return "GroovyXmlConverter [forwardConversionScript=" + forwardConversionScript + ", backwardsConversionScript=" + backwardsConversionScript + "]";
	}

}
