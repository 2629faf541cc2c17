/*
 * Finds every element with a given tag name in a machine config's XML content and records each
 * occurrence's attributes together with the config it came from. extractUsages parses one config
 * and walks its node tree depth first. extractUsagesWithIncludedConfigs repeats this over the
 * config and everything it includes, following includes transitively and visiting each config
 * once. A parse failure surfaces as IllegalArgumentException naming the tag and the config.
 */
package com.zallero.requester.service.usecase.util;

import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.service.usecase.MachineConfigTagUsage;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.webharvest.definition.XmlNode;
import org.webharvest.definition.XmlParser;
import org.webharvest.exception.ParserException;
import org.xml.sax.InputSource;

public class TagUsageExtractor {

    /**
     * Config whose content is parsed; each usage found by this extractor points at it.
     */
    private final MachineConfig config;
    /**
     * Element name compared exactly, and case-sensitively, with each node name.
     */
    private final String tag;

    public TagUsageExtractor(MachineConfig config, String tag) {
        this.config = config;
        this.tag = tag;
    }

    /**
     * Extracts attributes of all usages of the tag in the configuration.
     *
     * @return List of MachineConfigTagUsage objects.
     * @throws IllegalArgumentException
     *             if the configuration content cannot be parsed
     */
    public List<MachineConfigTagUsage> extractUsages() {
        String configContent = config.getContent();

        try {
            // The content is encoded with the platform default charset before parsing.
            XmlNode rootNode = XmlParser.parse(new InputSource(new ByteArrayInputStream(configContent.getBytes())));
            List<MachineConfigTagUsage> usages = new ArrayList<>();
            return extractTagUsageRecursively(rootNode, usages);
        } catch (ParserException e) {
            String msg = String.format("Failed to find usages of '%s' in config '%s'", tag, config.getName());
            throw new IllegalArgumentException(msg, e);
        }
    }

    public List<MachineConfigTagUsage> extractUsagesWithIncludedConfigs() {
        return findTagUsagesRecursive(config, new HashSet<MachineConfig>());
    }

    /**
     * Extract machine config usages with included configurations recursively
     *
     * @param config
     *            config to extract usages
     * @param visitedConfigs
     *            what configs were visited
     * @return list of tag usages with included configurations
     * @throws IllegalArgumentException
     */
    private List<MachineConfigTagUsage> findTagUsagesRecursive(MachineConfig config,
            Set<MachineConfig> visitedConfigs) {
        // The visited set stops include cycles, such as A including B which includes A, and keeps
        // a config reached along two include paths from being counted twice.
        if (visitedConfigs.contains(config)) {
            return Collections.emptyList();
        }
        visitedConfigs.add(config);

        // A separate extractor per config makes each usage point at the config it was found in; a
        // parse failure in any included config aborts the whole walk.
        List<MachineConfigTagUsage> res = new TagUsageExtractor(config, tag).extractUsages();

        for (MachineConfig includedConfig : config.getIncludedConfigs()) {
            res.addAll(findTagUsagesRecursive(includedConfig, visitedConfigs));
        }

        return res;
    }

    /**
     * Pre-order walk: a matching node is recorded before its descendants, so with tag a the
     * document <a><a/></a> yields the outer usage first. Text and other non-node elements are
     * skipped, and the same list is appended to and returned.
     */
    private List<MachineConfigTagUsage> extractTagUsageRecursively(XmlNode node, List<MachineConfigTagUsage> usages) {
        if (node.getName().equals(tag)) {
            usages.add(new MachineConfigTagUsage(config, node.getAttributes()));
        }

        node.getElementList().stream().filter(element -> element instanceof XmlNode)
                .forEach(element -> extractTagUsageRecursively((XmlNode) element, usages));

        return usages;
    }

}
