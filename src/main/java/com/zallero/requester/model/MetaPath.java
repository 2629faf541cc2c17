/*
 * Builds dotted property path strings by chaining typed path objects, each holding the path built
 * so far. leaf() appends a dot and a property name. step() wraps that result in a plain MetaPath.
 * The nested subclasses name the allowed properties of one entity each, returning a String for a
 * simple property or a typed path for a related one. Example: new
 * RunPath("run").campaign().machineConfig().version().versionUuid() yields
 * "run.campaign.machineConfig.version.versionUuid".
 */
package com.zallero.requester.model;

/**
 * A property path of an entity, as used in criteria and in eager fetch lists. Each step returns the
 * path object of the next property, a leaf returns the dotted path as a String, and {@link #toString()}
 * gives the dotted path of the step itself.
 */
public class MetaPath {

	/**
	 * Final and never changed, so one path object can be reused to branch into several paths
	 * without them affecting each other.
	 */
	private final String path;

	public MetaPath(String path) {
		this.path = path;
	}

	/**
	 * The base path is used as given, so a null path produces "null.x" through string
	 * concatenation.
	 */
	protected String leaf(String property) {
		return path + "." + property;
	}

	/**
	 * The result is an untyped MetaPath, on which only id() and toString() are public. Navigation
	 * therefore ends at that property.
	 */
	protected MetaPath step(String property) {
		return new MetaPath(leaf(property));
	}

	/**
	 * Example: new MetaPath("a").id() gives "a.id".
	 */
	public String id() {
		return leaf("id");
	}

	@Override
	public String toString() {
		return path;
	}

	public static class RunPath extends MetaPath {
		public RunPath(String path) {
			super(path);
		}

		public String uuid() {
			return leaf("uuid");
		}

		/**
		 * campaign() and campaignMap() return typed paths, so navigation can continue into those
		 * entities' properties.
		 */
		public CampaignPath campaign() {
			return new CampaignPath(leaf("campaign"));
		}

		public CampaignMapPath campaignMap() {
			return new CampaignMapPath(leaf("campaignMap"));
		}

		public RunDescriptionPath description() {
			return new RunDescriptionPath(leaf("description"));
		}
	}

	public static class CampaignPath extends MetaPath {
		public CampaignPath(String path) {
			super(path);
		}

		public String origination() {
			return leaf("origination");
		}

		public String executingType() {
			return leaf("executingType");
		}

		public String goldBucketBlockSize() {
			return leaf("goldBucketBlockSize");
		}

		/**
		 * These three relations go through step(), so past them only id() or the path string
		 * itself can be taken.
		 */
		public MetaPath campaignConfiguration() {
			return step("campaignConfiguration");
		}

		public MetaPath campaignStructure() {
			return step("campaignStructure");
		}

		public MetaPath compositeWorkSetting() {
			return step("compositeWorkSetting");
		}

		/**
		 * The plural collection property uses the same CampaignMapPath type as a single map, since
		 * a dotted path names a collection the same way.
		 */
		public CampaignMapPath campaignMaps() {
			return new CampaignMapPath(leaf("campaignMaps"));
		}

		public QuestionPath question() {
			return new QuestionPath(leaf("question"));
		}

		public MachineConfigPath machineConfig() {
			return new MachineConfigPath(leaf("machineConfig"));
		}

		public ChainVersionPath version() {
			return new ChainVersionPath(leaf("version"));
		}
	}

	public static class CampaignMapPath extends MetaPath {
		public CampaignMapPath(String path) {
			super(path);
		}

		public String uuid() {
			return leaf("uuid");
		}

		public String stepIndex() {
			return leaf("stepIndex");
		}

		public CampaignPath campaign() {
			return new CampaignPath(leaf("campaign"));
		}

		/**
		 * parent leads to a CampaignPath, the same type that campaign() returns, so both offer the
		 * same campaign properties.
		 */
		public CampaignPath parent() {
			return new CampaignPath(leaf("parent"));
		}

		public MetaPath outcomeLinks() {
			return step("outcomeLinks");
		}

		public BusinessRulePath businessRule() {
			return new BusinessRulePath(leaf("businessRule"));
		}
	}

	public static class QuestionPath extends MetaPath {
		public QuestionPath(String path) {
			super(path);
		}

		public String accuracyBasedQualificationUuid() {
			return leaf("accuracyBasedQualificationUuid");
		}

		public MetaPath workSetting() {
			return step("workSetting");
		}

		public QualificationPresetPath qualificationPreset() {
			return new QualificationPresetPath(leaf("qualificationPreset"));
		}

		public QualificationRequirementPath qualificationRequirements() {
			return new QualificationRequirementPath(leaf("qualificationRequirements"));
		}

		public QuestionRuleMapPath questionRuleMaps() {
			return new QuestionRuleMapPath(leaf("questionRuleMaps"));
		}
	}

	public static class QualificationPresetPath extends MetaPath {
		public QualificationPresetPath(String path) {
			super(path);
		}

		public MetaPath qualifications() {
			return step("qualifications");
		}
	}

	public static class QualificationRequirementPath extends MetaPath {
		public QualificationRequirementPath(String path) {
			super(path);
		}

		public MetaPath qualification() {
			return step("qualification");
		}
	}

	public static class QuestionRuleMapPath extends MetaPath {
		public QuestionRuleMapPath(String path) {
			super(path);
		}

		public BusinessRulePath businessRule() {
			return new BusinessRulePath(leaf("businessRule"));
		}
	}

	public static class BusinessRulePath extends MetaPath {
		public BusinessRulePath(String path) {
			super(path);
		}

		public MetaPath template() {
			return step("template");
		}
	}

	public static class BonusStrategyPath extends MetaPath {
		public BonusStrategyPath(String path) {
			super(path);
		}

		/**
		 * BonusStrategyPath has both businessRule() and a direct template(). Example: on base "b",
		 * these give "b.businessRule.template" and "b.template", two different paths.
		 */
		public BusinessRulePath businessRule() {
			return new BusinessRulePath(leaf("businessRule"));
		}

		public MetaPath template() {
			return step("template");
		}
	}

	public static class MachineConfigPath extends MetaPath {
		public MachineConfigPath(String path) {
			super(path);
		}

		public MetaPath answers() {
			return step("answers");
		}

		public MetaPath includedConfigs() {
			return step("includedConfigs");
		}

		public MetaPath options() {
			return step("options");
		}

		public MetaPath source() {
			return step("source");
		}

		public MetaPath template() {
			return step("template");
		}

		/**
		 * Unlike the other relations here, machineWorkSetting and version return typed paths, so
		 * their answers, template or version fields can be reached.
		 */
		public MachineWorkSettingPath machineWorkSetting() {
			return new MachineWorkSettingPath(leaf("machineWorkSetting"));
		}

		public ChainVersionPath version() {
			return new ChainVersionPath(leaf("version"));
		}
	}

	public static class MachineWorkSettingPath extends MetaPath {
		public MachineWorkSettingPath(String path) {
			super(path);
		}

		public MetaPath answers() {
			return step("answers");
		}

		public MetaPath template() {
			return step("template");
		}
	}

	public static class ChainVersionPath extends MetaPath {
		public ChainVersionPath(String path) {
			super(path);
		}

		/**
		 * Properties of the embedded chain version. On base "campaign.version", chainUuid() gives
		 * "campaign.version.chainUuid".
		 */
		public String componentUuid() {
			return leaf("componentUuid");
		}

		public String versionUuid() {
			return leaf("versionUuid");
		}

		public String chainUuid() {
			return leaf("chainUuid");
		}

		public String lastInChain() {
			return leaf("lastInChain");
		}
	}

	public static class RunDescriptionPath extends MetaPath {
		public RunDescriptionPath(String path) {
			super(path);
		}

		public MetaPath attributes() {
			return step("attributes");
		}

		public MetaPath workSpacePreviewScheme() {
			return step("workSpacePreviewScheme");
		}

		public MetaPath workforce() {
			return step("workforce");
		}
	}

	/**
	 * RunInfoPath offers only leaf properties, so each of its methods ends the path.
	 */
	public static class RunInfoPath extends MetaPath {
		public RunInfoPath(String path) {
			super(path);
		}

		public String snapshotPutToSource() {
			return leaf("snapshotPutToSource");
		}

		public String snapshotGenerationAttemptCount() {
			return leaf("snapshotGenerationAttemptCount");
		}
	}

	public static class WorkerDayActivityPath extends MetaPath {
		public WorkerDayActivityPath(String path) {
			super(path);
		}

		public String nativeWorkerId() {
			return leaf("nativeWorkerId");
		}
	}

	/**
	 * Like WorkerDayActivityPath, this type offers a single leaf property and no further
	 * navigation.
	 */
	public static class AwsHitAssignmentPath extends MetaPath {
		public AwsHitAssignmentPath(String path) {
			super(path);
		}

		public String assignmentId() {
			return leaf("assignmentId");
		}
	}
}
