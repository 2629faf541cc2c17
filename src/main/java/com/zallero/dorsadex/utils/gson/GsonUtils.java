/*
 * Holds one shared Gson with default settings and Type tokens for reading JSON into nested maps
 * and lists.
 */
package com.zallero.dorsadex.utils.gson;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

/**
 * The shared Gson instance and the generic types the JSON columns are read with.
 */
public final class GsonUtils {

	/**
	 * Gson instances are thread-safe, so one static instance serves every caller.
	 */
	public static final Gson GSON = new GsonBuilder().create();

	/**
	 * The anonymous TypeToken subclass keeps the generic arguments at runtime, which Map.class
	 * alone would lose.
	 */
	public static final Type TYPE_MAP_STRING_STRING = new TypeToken<Map<String, String>>() {
	}.getType();

	public static final Type TYPE_MAP_STRING_LONG = new TypeToken<Map<String, Long>>() {
	}.getType();

	public static final Type TYPE_MAP_STRING_OBJECT = new TypeToken<Map<String, Object>>() {
	}.getType();

	public static final Type TYPE_MAP_STRING_MAP_STRING_STRING = new TypeToken<Map<String, Map<String, String>>>() {
	}.getType();

	public static final Type TYPE_MAP_STRING_LIST_MAP_STRING = new TypeToken<Map<String, List<Map<String, String>>>>() {
	}.getType();

	private GsonUtils() {
	}
}
