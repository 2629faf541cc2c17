/*
 * Path pieces for task use cases, built with File.separator. The folder constant is wrapped in
 * separators and each file constant starts with one, so a file constant can be appended to a
 * folder path that has no trailing separator.
 */
package com.dorsadex.service.automation.usecase.file;

import java.io.File;

public class UseCaseTaskFilePath {

    private UseCaseTaskFilePath() {
    }

    public static final String TASK_USE_CASE_FOLDER = File.separator + "task" + File.separator;

    public static final String WORK_SETTING_FILE = File.separator + "work_setting.json";
    public static final String ANSWER_FOLDER = File.separator + "answer" + File.separator + ".";
    public static final String IMAGE_FILE = File.separator + "image.png";
    public static final String ITEMS_FILE = File.separator + "items.json";
    public static final String TEMPLATE_FILE = File.separator + "template.json";
    public static final String TEMPLATE_CONTENT_FILE = File.separator + "template_content";
    public static final String BUSINESS_RULE_FILE = File.separator + "rule.json";
}
