/*
 * Builds, on each call to newInstance, a fresh map of eight FreeMarker method objects keyed by the
 * public name constants, which a caller merges into its template model so templates can call them
 * by those names. The constructor fills the map once. Only the shuffle and unescape methods
 * receive the context map, and both hold the same reference the caller passed, so later changes to
 * that map are visible to them. Each public factory method creates a new instance on every call,
 * separate from the ones already in the map.
 */
package com.zallero.appliance.freemarker;

import com.zallero.appliance.freemarker.methods.EncryptMethod;
import com.zallero.appliance.freemarker.methods.GeneateTwilioTokenMethod;
import com.zallero.appliance.freemarker.methods.LengthSortMethod;
import com.zallero.appliance.freemarker.methods.LevenshteinDistanceMethod;
import com.zallero.appliance.freemarker.methods.MD5HashMethod;
import com.zallero.appliance.freemarker.methods.ShuffleMethod;
import com.zallero.appliance.freemarker.methods.UnescapeMethod;
import com.zallero.appliance.freemarker.methods.UniqueMethod;

import freemarker.template.TemplateMethodModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides custom Freemarker methods
 */
public class MethodFactory {

	public static final String SHUFFLE = "shuffle";
	public static final String LEVENSHTEIN_DISTANCE = "levenshteinDistance";
	public static final String LENGTH_SORT = "lengthSort";
	public static final String MD5_HASH = "md5Hash";
	public static final String ENCRYPT = "encrypt";
	public static final String UNIQUE = "unique";
	public static final String UNESCAPE = "unescape";
	public static final String GENERATE_TWILIO_TOKEN = "generateTwilioToken";

	/**
	 * Held by reference, not copied; the caller in this package passes the template model that
	 * later receives these methods.
	 */
	private final Map<String, Object> context;
	private final Map<String, TemplateMethodModel> methods = new HashMap<>();

	private MethodFactory(Map<String, Object> context) {
		this.context = context;
		methods.put(SHUFFLE, shuffleMethod());
		methods.put(LENGTH_SORT, sortLengthMethod());
		methods.put(MD5_HASH, md5HashMethod());
		methods.put(LEVENSHTEIN_DISTANCE, levenshteinDistance());
		methods.put(ENCRYPT, encryptMethod());
		methods.put(UNIQUE, uniqueMethodMethod());
		methods.put(UNESCAPE, unescapeMethod());
		methods.put(GENERATE_TWILIO_TOKEN, geneateTwilioTokenMethod());
	}
	
	public static MethodFactory newInstance(Map<String, Object> context) {
		return new MethodFactory(context);
	}

	public ShuffleMethod shuffleMethod() {
		ShuffleMethod method = new ShuffleMethod();
		method.setContext(context);
		return method;
	}
	
	public UnescapeMethod unescapeMethod() {
		UnescapeMethod method = new UnescapeMethod();
		method.setContext(context);
		return method;
	}
	
	public GeneateTwilioTokenMethod geneateTwilioTokenMethod() {
		return new GeneateTwilioTokenMethod();
	}
	
	public LengthSortMethod sortLengthMethod() {
		return new LengthSortMethod();
	}
	
	public UniqueMethod uniqueMethodMethod() {
		return new UniqueMethod();
	}
	
	public LevenshteinDistanceMethod levenshteinDistance() {
		return new LevenshteinDistanceMethod();
	}
	
	public EncryptMethod encryptMethod() {
		return new EncryptMethod();
	}	
	
	public MD5HashMethod md5HashMethod() {
		return new MD5HashMethod();
	}

	/**
	 * Returns the internal map itself, so changes made through it alter this factory's entries.
	 */
	public Map<String, TemplateMethodModel> getMethods() {
		return methods;
	}
}
