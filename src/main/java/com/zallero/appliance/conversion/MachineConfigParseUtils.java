/*
 * Reads values out of machine configuration XML text with regular expressions: required field
 * names, exported column names, an export cost, and a rewrite of include-config codes. compareXml
 * instead parses both documents and compares them structurally. Name lookups return trimmed names
 * without duplicates in document order, and an empty set when the config or its content is null.
 */
package com.zallero.appliance.conversion;

import com.zallero.requester.model.MachineConfig;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.custommonkey.xmlunit.Diff;
import org.custommonkey.xmlunit.XMLUnit;
import org.xml.sax.SAXException;

public class MachineConfigParseUtils {

    /**
     * Captures the name attribute of each self-closing required element; the group stops at
     * the closing quote of the name attribute.
     */
    private static final String MACHINE_REQUIRED_REGEXP = "<required[^>]+?name=\"([^\"]+)\"[^>]*/>";
    /**
     * Group 1 takes the name attribute of any of the five column-writing elements, whether or not
     * the element is self-closing.
     */
    private static final String MACHINE_EXPORT_COLUMNS_REGEXP =
            "<(?:single-column|put-to-column|put-to-column-getter|put-to-column-method|put-to-plugin-method-chain)[^>]+name=\"([^\"]+)\"";
    /**
     * Takes the cost attribute of an export element, quoted with either ' or ".
     */
    private static final String MACHINE_COST_REGEXP = "<export[^>]+cost\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
    private static final double DEFAULT_MACHINE_COST = 0.0;
    private static final String INCLUDE_CONFIG_CODE_REPLACE_REGEXP = "(<include-config\\s+code=\")([^\"]+)";

    public static Set<String> getRequiredFieldNames(MachineConfig machineConfig) {
        if (machineConfig == null || machineConfig.getContent() == null) {
            return Collections.emptySet();
        }

        return parseAll(machineConfig.getContent(), MACHINE_REQUIRED_REGEXP, 1);
    }

    public static Set<String> getExportedFieldNames(MachineConfig machineConfig) {
        if (machineConfig == null || machineConfig.getContent() == null) {
            return Collections.emptySet();
        }

        return parseAll(machineConfig.getContent(), MACHINE_EXPORT_COLUMNS_REGEXP, 1);
    }

    /**
     * Returns the first export cost parsed as a double, e.g. cost="2.5" gives 2.5; a missing,
     * blank or unparsable value such as cost="abc" gives 0.0.
     */
    public static double getCost(final String content) {
        final Pattern pattern = Pattern.compile(MACHINE_COST_REGEXP);
        final Matcher matcher = pattern.matcher(content);

        if (matcher.find()) {
            final String costString = matcher.group(1);

            if (StringUtils.isNotBlank(costString)) {
                try {
                    return Double.parseDouble(costString);
                } catch (NumberFormatException e) {
                    // ignore the exception and return default cost
                    return DEFAULT_MACHINE_COST;
                }
            }
        }

        return DEFAULT_MACHINE_COST;
    }

    /**
     * Prefixes the codes of include-config directives in this configuration
     * with the given GAV namespace.
     */
    public static String preprocessIncludeConfigDirectives(String configContent, final String gav) {
        // Group 1 keeps the opening text and group 2 the code, so with gav g:a:v the text
        // code="base" becomes code="g:a:v:include:base".
        if (StringUtils.contains(configContent, "include-config")) {
            configContent = configContent.replaceAll(INCLUDE_CONFIG_CODE_REPLACE_REGEXP, "$1" + gav + ":include:$2");
        }

        return configContent;
    }

    public static boolean compareXml(String content1, String content2) throws ParserConfigurationException, IOException, SAXException {
        // These settings are static on XMLUnit and stay in effect for later XMLUnit comparisons in
        // the same process.
        XMLUnit.setIgnoreAttributeOrder(true);
        XMLUnit.setIgnoreComments(true);
        XMLUnit.setIgnoreWhitespace(true);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // External general and parameter entities are switched off on the factory that parses both
        // sides.
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        XMLUnit.setTestDocumentBuilderFactory(dbf);
        XMLUnit.setControlDocumentBuilderFactory(dbf);

        Diff diff = XMLUnit.compareXML(content1, content2);

        // With the ignore flags above, differences in attribute order, comments and ignorable
        // whitespace do not count; a null diff is treated as not equal.
        return diff != null && diff.identical();
    }

    private static Set<String> parseAll(String content, String regex, int group) {
        Set<String> result = new LinkedHashSet<>();
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            String name = matcher.group(group);
            result.add(name.trim());
        }
        return result;
    }
}
