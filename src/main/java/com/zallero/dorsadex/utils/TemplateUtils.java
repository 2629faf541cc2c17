package com.zallero.dorsadex.utils;

import com.zallero.requester.model.Template;
import com.zallero.requester.model.enums.CreationType;
import com.zallero.requester.model.enums.TemplateTypeEnum;

import java.util.regex.Matcher;

import org.apache.commons.lang3.StringEscapeUtils;

public class TemplateUtils
{
    private TemplateUtils()
    {
    }

    /**
     * Clones the given template into a custom task template whose name is prefixed with the given title.
     *
     * @param baseTemplate the template to clone
     * @param title        the title to prepend to the template name
     * @return the cloned task template
     */
    public static Template cloneToTaskTemplate(Template baseTemplate, String title)
    {
        Template result = baseTemplate.clone();
        result.setType(TemplateTypeEnum.TASK);
        // Example: title "Survey" and name "Base" give "Survey (Base)".
        result.setName(String.format("%s (%s)", title, result.getName()));
        result.setCreationType(CreationType.CUSTOM);
        return result;
    }

    /**
     * Replaces the given param by its value in the template content.
     *
     * @param templateContent the template content
     * @param paramKey        the parameter to replace
     * @param paramValue      the value to replace with
     * @return the new template content
     */
    public static String replaceTemplateParam(String templateContent, String paramKey, String paramValue)
    {
        // The key goes into the regex as given, so regex metacharacters in it act as pattern
        // syntax.
        String replacedRegex = "\\{\\{" + paramKey + "\\}\\}";

        String escapedString = StringEscapeUtils.escapeJava(paramValue);

        String replacement = escapedString == null ? "" : escapedString;
        // escapeJava turns real newlines into a backslash and n; this turns them back into
        // newlines. Quotes stay escaped, so a"b is inserted as a\"b.
        replacement = replacement.replaceAll("\\\\n", "\n");
        // Keeps $ and backslashes in the value literal instead of treating them as group
        // references. A null value inserts an empty string.
        replacement = Matcher.quoteReplacement(replacement);

        return templateContent.replaceAll(replacedRegex, replacement);
    }
}
