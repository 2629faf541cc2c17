/*
 * Compares two extraction results written as markup, tag by tag. Standard HTML tags are stripped
 * first, and the remaining markup is parsed as XML. Each tag name is mapped to the list of its
 * normalized texts. The results are equal (0) only when both sides have the same tag names and,
 * for each name, the same texts with the same multiplicity. Otherwise the result is 1.
 */
package com.zallero.objective.model.comparator;

import com.zallero.objective.IAnswerComparator;
import com.zallero.objective.model.BaseAnswerComparator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 *
 * Accepts two InformationExtraction strings with html formatting. <br/>
 * Extract nodes with values from them and compares them. <br/>
 * If all nodes with equal values were found - considers strings equal
 */
public class InformationExtractionComparator extends BaseAnswerComparator implements IAnswerComparator {

    /**
     * Matches the opening or closing form of any listed HTML tag, attributes included, so only
     * custom tags are left to compare.
     */
    private static final String HTML_REGEX = "<\\/?(a|abbr|acronym|address|applet|area|article|aside|audio|b|basefont|bdi|bdo|bgsound|big|blink|" +
            "blockquote|body|br|button|canvas|caption|center|cite|code|col|colgroup|content|data|datalist|dd|decorator|del|details|dfn|dialog|" +
            "dir|div|dl|dt|element|em|embed|fieldset|figcaption|figure|font|footer|form|frame|frameset|h1|h2|h3|h4|h5|h6|head|header|hgroup|hr|" +
            "html|i|iframe|img|input|ins|isindex|kbd|keygen|label|legend|li|link|listing|main|map|mark|marquee|menu|menuitem|meter|nav|nobr|noframes|" +
            "noscript|object|ol|optgroup|option|output|p|param|picture|plaintext|pre|progress|q|rp|rt|ruby|s|samp|script|section|select|shadow|small|" +
            "source|spacer|span|strike|strong|style|sub|summary|sup|table|tbody|td|template|textarea|tfoot|th|thead|time|title|tr|track|tt|u|ul|var|" +
            "video|wbr|xmp)\\b[^>]*>";

    @Override
    public void initialize(Map<String, Object> properties) {
        // ignore properties
    }

    @Override
    public int compare(String inputFormFieldName, String expectedValue, String resultValue) {
        // A null on either side is treated as unequal, even when both are null.
        if (expectedValue == null || resultValue == null) {
            return 1;
        }

        String expectedValueWithoutHtml = expectedValue.replaceAll(HTML_REGEX, "");
        String resultValueWithoutHtml = resultValue.replaceAll(HTML_REGEX, "");
        Map<String, List<String>> tagsFieldValue1 = getTags(expectedValueWithoutHtml);
        Map<String, List<String>> tagsFieldValue2 = getTags(resultValueWithoutHtml);

        // A tag name present on one side but not the other changes the key count, so the result is
        // unequal.
        if (tagsFieldValue1.size() != tagsFieldValue2.size()) {
            return 1;
        }

        for (Map.Entry<String, List<String>> entry : tagsFieldValue1.entrySet()) {
            String tag1 = entry.getKey();
            List<String> tagValues1 = entry.getValue();
            List<String> tagValues2 = tagsFieldValue2.get(tag1);

            // isEqualCollection ignores order but counts duplicates: ["john","ann"] equals
            // ["ann","john"], but ["john","john"] does not equal ["john"].
            if (tagValues2 == null || !CollectionUtils.isEqualCollection(tagValues1, tagValues2)) {
                return 1;
            }
        }
        return 0;
    }

    private Map<String, List<String>> getTags(String text) {
        // The XML parser keeps unknown tag names as elements instead of applying HTML rules to
        // them.
        Document doc = Jsoup.parse(text, "UTF-8", Parser.xmlParser());
        Elements elements = doc.getAllElements();
        Map<String, List<String>> tagNameToValue = new HashMap<String, List<String>>();
        for (Element element : elements) {
            String nodeName = element.nodeName();
            // text() includes the text of descendants, so a tag nested inside another also adds
            // its text to the outer tag's entry.
            String nodeText = element.text();
            // Skips the document root, so it is not compared as a tag.
            if (element == doc) {
                continue;
            }
            List<String> tagValues = tagNameToValue.get(nodeName);
            if (tagValues == null) {
                tagValues = new ArrayList<String>();
                tagNameToValue.put(nodeName, tagValues);
            }
            // Lowercasing and trimming make "John " and "john" compare as equal.
            String currentTagValue = nodeText.toLowerCase().trim();

            tagValues.add(currentTagValue);

        }

        return tagNameToValue;
    }
}
