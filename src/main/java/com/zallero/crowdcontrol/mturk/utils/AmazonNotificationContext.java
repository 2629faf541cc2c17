/*
 * Parses the stored settings JSON with one shared Gson into a read-only object; fromJson is the
 * only way to fill it. Both malformed JSON and an empty result surface as
 * IllegalArgumentException.
 */
package com.zallero.crowdcontrol.mturk.utils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

/**
 * Where and how the marketplace reports events of a HIT type, as kept in the HIT events preference, e.g.
 * {"destination":"http://localhost:8080/notifications","transport":"REST","eventTypes":["AssignmentSubmitted"]}.
 */
public class AmazonNotificationContext {

	private static final Gson GSON = new Gson();

	private String destination;
	private String transport;
	private List<String> eventTypes = new ArrayList<>();

	public static AmazonNotificationContext fromJson(String json) {
		try {
			AmazonNotificationContext context = GSON.fromJson(json, AmazonNotificationContext.class);
			// Gson returns null for null or empty input.
			if (context == null) {
				throw new IllegalArgumentException("Empty notification settings");
			}
			// An explicit "eventTypes": null overrides the field's initial empty list, so the list
			// is reset here.
			if (context.eventTypes == null) {
				context.eventTypes = new ArrayList<>();
			}
			return context;
		} catch (JsonSyntaxException e) {
			throw new IllegalArgumentException("Malformed notification settings: " + json, e);
		}
	}

	public String getDestination() {
		return destination;
	}

	public String getTransport() {
		return transport;
	}

	public List<String> getEventTypes() {
		return eventTypes;
	}
}
