package com.zallero.crowdcontrol.webharvest;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Variable names that the bot engine puts into a script context itself. Input columns must not use them.
 */
public final class WebHarvestConstants {

	public static final String RUN = "run";
	public static final String CAMPAIGN = "campaign";
	public static final String SUBMISSION = "submission";
	public static final String ITEM = "item";
	public static final String ASSIGNMENT = "assignment";
	public static final String PREVIOUS_DATA = "previousData";
	public static final String INPUT = "input";
	public static final String OUTPUT = "output";
	public static final String SYS = "sys";
	public static final String HTTP = "http";

	/**
	 * The names are stored lower-case because matchConstant lower-cases its input; "previousData"
	 * kept as written would never match. Any new constant containing capitals needs the same
	 * treatment.
	 */
	private static final Set<String> RESERVED = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			RUN, CAMPAIGN, SUBMISSION, ITEM, ASSIGNMENT, PREVIOUS_DATA.toLowerCase(Locale.ENGLISH), INPUT, OUTPUT, SYS, HTTP)));

	private WebHarvestConstants() {
	}

	/**
	 * True when the name, ignoring case and surrounding blanks, is one of the reserved names.
	 */
	public static boolean matchConstant(String name) {
		if (name == null) {
			return false;
		}
		// For example, " PreviousData " and "INPUT" both match. Locale.ENGLISH keeps lower-casing
		// independent of the default locale.
		return RESERVED.contains(name.trim().toLowerCase(Locale.ENGLISH));
	}
}
