/*
 * Chains several bidirectional XML converters so they act as one. Forward conversion feeds the
 * input through each converter in list order, and backwards conversion feeds it through the
 * converters in reverse order. For a list A, B, forward runs A then B, and backwards runs B then
 * A. Warnings from every member are merged into a new set for each direction.
 */
package com.dorsadex.requester.service.xml.packageconversion.impl;

import com.google.common.collect.Lists;
import com.dorsadex.requester.service.packageconversion.IBidirectionalProjectXmlConverter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CompositeBidirectionalProjectXmlConverter implements IBidirectionalProjectXmlConverter {
	private List<IBidirectionalProjectXmlConverter> converters;
	private String name;

	public CompositeBidirectionalProjectXmlConverter(List<IBidirectionalProjectXmlConverter> converters) {
		super();
		this.converters = converters;
	}

	@Override
	public String convertForward(String inputXml) {
		String source = inputXml;
		for (IBidirectionalProjectXmlConverter converter : converters) {
			source = converter.convertForward(source);
		}
		return source;
	}

	@Override
	public String convertBackwards(String inputXml) {
		String source = inputXml;
		// Lists.reverse supplies a reversed view without copying, so the backwards pass undoes the
		// forward steps last-first.
		for (IBidirectionalProjectXmlConverter converter : Lists.reverse(converters)) {
			source = converter.convertBackwards(source);
		}
		return source;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<IBidirectionalProjectXmlConverter> getConverters() {
		return converters;
	}

	@Override
	public String toString() {
		// The name is null unless setName was called, so the default output is "[name=null]".
		return "CompositePackagedProjectConverter [name=" + name + "]";
	}

	@Override
	public Set<String> getForwardConversionWarnings() {
		// The HashSet drops duplicate warnings across members and keeps no order. An empty
		// converter list yields an empty set.
		Set<String> res = new HashSet<String>();
		for (IBidirectionalProjectXmlConverter converter : converters) {
			res.addAll(converter.getForwardConversionWarnings());
		}
		return res;
	}

	@Override
	public Set<String> getBackwardsConversionWarnings() {
		Set<String> res = new HashSet<String>();
		for (IBidirectionalProjectXmlConverter converter : converters) {
			res.addAll(converter.getBackwardsConversionWarnings());
		}
		return res;
	}
}
