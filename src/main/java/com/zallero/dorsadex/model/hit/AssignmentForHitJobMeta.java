/*
 * Builds dotted property-path strings that start at the awsHit property of AssignmentForHitJob.
 * Each step returns a new path object whose path is the parent's path plus "." plus the property
 * name. For example, awsHit().run().campaignMap().campaign().id() gives
 * "awsHit.run.campaignMap.campaign.id", and toString returns the path built so far. Path objects
 * hold only a final string, so a partial path can be reused to branch into several children.
 */
package com.zallero.dorsadex.model.hit;

/**
 * Property paths of {@link AssignmentForHitJob}.
 */
public final class AssignmentForHitJobMeta {

    /**
     * Not instantiable; awsHit() is the only entry point.
     */
    private AssignmentForHitJobMeta() {
    }

    public static AwsHitPath awsHit() {
        return new AwsHitPath("awsHit");
    }

    private abstract static class Path {

        protected final String path;

        Path(String path) {
            this.path = path;
        }

        /**
         * Joins the names without escaping or checking them, so the property must be a plain name.
         */
        protected String child(String property) {
            return path + "." + property;
        }

        /**
         * Declared on the base class, so every path type can end in id().
         */
        public String id() {
            return child("id");
        }

        @Override
        public String toString() {
            return path;
        }
    }

    public static class AwsHitPath extends Path {

        AwsHitPath(String path) {
            super(path);
        }

        public RunPath run() {
            return new RunPath(child("run"));
        }

        public AwsHitQuestionPath awsHitQuestions() {
            return new AwsHitQuestionPath(child("awsHitQuestions"));
        }
    }

    public static class RunPath extends Path {

        RunPath(String path) {
            super(path);
        }

        public CampaignPath campaign() {
            return new CampaignPath(child("campaign"));
        }

        public CampaignMapPath campaignMap() {
            return new CampaignMapPath(child("campaignMap"));
        }
    }

    public static class CampaignPath extends Path {

        CampaignPath(String path) {
            super(path);
        }
    }

    public static class CampaignMapPath extends Path {

        CampaignMapPath(String path) {
            super(path);
        }

        public CampaignPath campaign() {
            return new CampaignPath(child("campaign"));
        }
    }

    public static class AwsHitQuestionPath extends Path {

        AwsHitQuestionPath(String path) {
            super(path);
        }

        public String itemId() {
            return child("itemId");
        }
    }
}
