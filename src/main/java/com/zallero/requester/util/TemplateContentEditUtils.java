package com.zallero.requester.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Edits of task template content.
 */
public final class TemplateContentEditUtils {

    /**
     * The title attribute of the instructions macro, e.g. {@code <@instructions title="<h2>Task 1</h2>">}; group 1 is
     * the part before the value, group 2 the value.
     */
    private static final Pattern INSTRUCTIONS_TITLE = Pattern.compile("(<@instructions\\s+title=\")((?:[^\"\\\\]|\\\\.)*)\"");

    private TemplateContentEditUtils() {
    }

    /**
     * Sets the title shown by the instructions macro of a task template to the given title, as a second-level heading
     * ({@code <h2>title</h2>}). The title is escaped for HTML and for the template string literal. Content without an
     * instructions title is returned unchanged.
     *
     * @param content the template content, may be null
     * @param title the new title
     * @return the changed content
     */
    public static String changeTitle(String content, String title) {
        if (content == null || title == null) {
            return content;
        }
        // The title value may hold backslash-escaped characters, so an escaped quote does not end
        // the match.
        Matcher matcher = INSTRUCTIONS_TITLE.matcher(content);
        // Only the first instructions title in the content is changed.
        if (!matcher.find()) {
            return content;
        }
        // HTML escaping must come first, or the "&" of the entities added below would be escaped
        // again. "#", "$" and "\" become entities so the title cannot start a FreeMarker
        // interpolation or an escape inside the string literal.
        String escapedTitle = StringEscapeUtils.escapeHtml4(title)
                .replace("#", "&#35;")
                .replace("\\", "&#92;")
                .replace("$", "&#36;");
        String newValue = "<h2>" + escapedTitle + "</h2>";
        // Only group 2 is replaced; the attribute prefix and closing quote stay as they were.
        return content.substring(0, matcher.start(2)) + newValue + content.substring(matcher.end(2));
    }
}
