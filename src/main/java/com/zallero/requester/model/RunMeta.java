/*
 * Static factories for Run's property paths, each returning a new MetaPath, or a typed MetaPath
 * subclass, built from a property-name string on every call. The private constructor prevents
 * instantiation. Each string has to match the Run field it names, so renaming a field means
 * updating the string here.
 */
package com.zallero.requester.model;

/**
 * Property paths of {@link Run}.
 */
public final class RunMeta {

	private RunMeta() {
	}

	public static MetaPath.CampaignPath campaign() {
		return new MetaPath.CampaignPath("campaign");
	}

	public static MetaPath.CampaignMapPath campaignMap() {
		return new MetaPath.CampaignMapPath("campaignMap");
	}

	public static MetaPath.QuestionPath question() {
		return new MetaPath.QuestionPath("question");
	}

	public static MetaPath.RunDescriptionPath description() {
		return new MetaPath.RunDescriptionPath("description");
	}

	public static MetaPath.BonusStrategyPath bonusStrategy() {
		return new MetaPath.BonusStrategyPath("bonusStrategy");
	}

	/**
	 * Returns the base MetaPath type, unlike the other factories, which return typed subclasses.
	 */
	public static MetaPath scheduledUploadRequirement() {
		return new MetaPath("scheduledUploadRequirement");
	}

	public static MetaPath.RunInfoPath runInfo() {
		return new MetaPath.RunInfoPath("runInfo");
	}

	public static MetaPath.WorkerDayActivityPath workerDayActivities() {
		return new MetaPath.WorkerDayActivityPath("workerDayActivities");
	}
}
