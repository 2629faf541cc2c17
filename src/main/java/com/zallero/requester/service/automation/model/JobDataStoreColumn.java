/*
 * Holds the column names of an automation job data store as string constants and returns them as
 * one ordered list. The constants are lowercase one-word keys, and getColumns lists all fourteen
 * of them.
 */
package com.zallero.requester.service.automation.model;

import java.util.Arrays;
import java.util.List;

public class JobDataStoreColumn {

	private JobDataStoreColumn(){}
	
	public static final String ORIGINAL_CAMPAIGN_UUID = "originalcampaignuuid";
	public static final String STATUS = "status";
	public static final String TAGS = "tags";
	public static final String MODEL_VERSION = "modelversion";
	public static final String EXPERIMENT_GROUP = "experimentgroup";
	public static final String JOB_ID = "jobid";
	public static final String START_DATE = "startdate";
	public static final String LAST_UPDATED = "lastupdated";
	public static final String TRAINING_SET_SIZE = "trainingsetsize";
	public static final String AUTOMATION_ROOT_RUN_UUID = "automationrootrunuuid";
	public static final String AUTHOR = "author";
	public static final String AUTHOR_EMAIL = "authoremail";
	public static final String CAMPAIGN_NAME = "campaignname";
	public static final String DETAILS = "details";

	/**
	 * Returns a fixed-size list backed by a new array on each call, in an order that differs from
	 * the declarations. Adding or removing elements throws UnsupportedOperationException.
	 */
	public static List<String> getColumns(){
		return Arrays.asList(EXPERIMENT_GROUP, JOB_ID, START_DATE, STATUS, LAST_UPDATED, TRAINING_SET_SIZE,
				TAGS, MODEL_VERSION, ORIGINAL_CAMPAIGN_UUID, AUTOMATION_ROOT_RUN_UUID, AUTHOR_EMAIL, AUTHOR,
				CAMPAIGN_NAME, DETAILS);
	}
}
