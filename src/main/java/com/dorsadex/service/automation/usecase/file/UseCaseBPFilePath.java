/*
 * Collects the relative path pieces used under the bp folder, built with File.separator so they
 * follow the platform's separator. Folder constants end with a separator and file constants start
 * with one. The content constants start with a dot and no separator, so they attach straight onto
 * the end of an existing name.
 */
package com.dorsadex.service.automation.usecase.file;

import java.io.File;

public class UseCaseBPFilePath {

    private UseCaseBPFilePath() {
    }

    private static final String CAMPAIGN_PATH = "campaign";

    /**
     * With a slash separator this is "/bp/", so BP_ROOT_CAMPAIGN_JSON becomes
     * "/bp/campaign/root_campaign.json" and MACHINE_CONFIG_PATH becomes "/bp/machine_config/".
     */
    private static final String BP_ROOT_FOLDER = File.separator + "bp" + File.separator;

    public static final String BP_ROOT_CAMPAIGN_JSON = BP_ROOT_FOLDER + CAMPAIGN_PATH + File.separator + "root_campaign.json";
    public static final String BP_COMPOSITE_WORK_SETTING_JSON = BP_ROOT_FOLDER + "composite_work_setting.json";
    public static final String BP_COMPOSITE_STRUCTURE_XML = BP_ROOT_FOLDER + CAMPAIGN_PATH + File.separator +
            "composite_structure_xml.xml";
    public static final String CAMPAIGN_MAP_PATH = BP_ROOT_FOLDER + CAMPAIGN_PATH + File.separator + "campaign_map" + File.separator;
    public static final String MACHINE_CONFIG_PATH = BP_ROOT_FOLDER + "machine_config" + File.separator;
    public static final String BUSINESS_RULE_PATH = BP_ROOT_FOLDER + "business_rule" + File.separator;

    public static final String CAMPAIGN_MAP = File.separator + "campaign_map.json";
    public static final String BUSINESS_RULE = File.separator + "business_rule.json";
    public static final String BUSINESS_RULE_CONTENT = ".rule_content";
    public static final String CAMPAIGN = File.separator + "campaign.json";
    public static final String MACHINE_CONFIG = File.separator + "machine_config.json";
    /**
     * This ends with a separator and a dot, so text appended to it forms a dot-prefixed name
     * inside the answers folder; with a slash separator, appending "x" gives "/answers/.x".
     */
    public static final String MACHINE_CONFIG_ANSWER_FOLDER = File.separator + "answers" + File.separator + ".";
    public static final String MACHINE_CONFIG_CONTENT = ".machine_config.xml";
    public static final String MACHINE_WORK_SETTING = File.separator + "machine_work_setting.json";
    public static final String MACHINE_CONFIG_TEMPLATE = File.separator + "machine_config_template.json";
    public static final String MACHINE_CONFIG_TEMPLATE_CONTENT = ".machine_config_template.xml";

}
