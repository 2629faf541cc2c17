/*
 * Adapts bidirectional converters to the one-way IPackagedProjectConverter interface. Each adapter
 * wraps one converter and fixes one direction: convert calls convertForward or convertBackwards,
 * and getWarningMessages returns the warnings for that same direction. A list of converters is
 * first wrapped in a composite so it converts as a single chain. A shared identity instance
 * returns its input unchanged and reports no warnings.
 */
package com.dorsadex.requester.service.xml.packageconversion.impl;

import com.dorsadex.requester.service.packageconversion.IBidirectionalProjectXmlConverter;
import com.dorsadex.requester.service.packageconversion.IPackagedProjectConverter;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class PackagedProjectConverters {
	/**
	 * The identity converter holds no state, so a single shared instance serves every caller.
	 */
	public static final IPackagedProjectConverter IDENTITY_CONVERTER = new IdentityConverter();

	private static class IdentityConverter implements IPackagedProjectConverter {

		@Override
		public String convert(String inputXml) {
			return inputXml;
		}

		@Override
		public Set<String> getWarningMessages() {
			return Collections.emptySet();
		}

	}

	/**
	 * Both adapters are built and the flag picks one of them: true gives forward and false gives
	 * backwards.
	 */
	public static IPackagedProjectConverter createUnidirectionalConverter(IBidirectionalProjectXmlConverter converter, boolean forward) {
		IPackagedProjectConverter forwardConverter = createForwardConverter(converter);
		IPackagedProjectConverter backwardsConverter = createBackwardsConverter(converter);

		IPackagedProjectConverter res = forward ? forwardConverter : backwardsConverter;

		return res;
	}

	public static IPackagedProjectConverter createUnidirectionalConverter(List<IBidirectionalProjectXmlConverter> converters, boolean forward) {
		// The composite keeps the given list itself, so later changes to that list alter the chain
		// this adapter runs.
		CompositeBidirectionalProjectXmlConverter converter = new CompositeBidirectionalProjectXmlConverter(converters);

		IPackagedProjectConverter res = forward ? createForwardConverter(converter) : createBackwardsConverter(converter);

		return res;
	}

	private static IPackagedProjectConverter createBackwardsConverter(final IBidirectionalProjectXmlConverter converter) {
		// The anonymous class captures the converter, so each call reaches that converter at call
		// time and picks up its warnings as they are when asked for.
		IPackagedProjectConverter backwardsConverter = new IPackagedProjectConverter() {
			@Override
			public String convert(String inputXml) {
				return converter.convertBackwards(inputXml);
			}

			@Override
			public String toString() {
				return "UnidirectionalBackwardsConverter[" + converter.toString() + "]";
			}

			@Override
			public Set<String> getWarningMessages() {
				return converter.getBackwardsConversionWarnings();
			}
		};
		return backwardsConverter;
	}

	private static IPackagedProjectConverter createForwardConverter(final IBidirectionalProjectXmlConverter converter) {
		IPackagedProjectConverter forwardConverter = new IPackagedProjectConverter() {
			@Override
			public String convert(String inputXml) {
				return converter.convertForward(inputXml);
			}

			@Override
			public String toString() {
				return "UnidirectionalForwardConverter[" + converter.toString() + "]";
			}

			@Override
			public Set<String> getWarningMessages() {
				return converter.getForwardConversionWarnings();
			}
		};
		return forwardConverter;
	}
}
