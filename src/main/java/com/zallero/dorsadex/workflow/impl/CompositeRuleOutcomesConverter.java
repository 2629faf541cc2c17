/*
 * Converts between RuleDefinition objects and the composite rule text format. Rendering merges the
 * definition into a FreeMarker template through the template service. Parsing reads JSON from
 * marker comment lines in the rule text, and the outcome map is built from that parse. init must
 * run, as Spring does through @PostConstruct, before any rendering, because the template field
 * stays null until then.
 */
package com.zallero.dorsadex.workflow.impl;

import com.zallero.requester.service.template.ITemplateService;
import com.zallero.dorsadex.model.workflow.OutcomeDefinition;
import com.zallero.dorsadex.model.workflow.RuleDefinition;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.zallero.dorsadex.workflow.ICompositeRuleOutcomesConverter;

import freemarker.cache.ClassTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CompositeRuleOutcomesConverter implements ICompositeRuleOutcomesConverter {
    private static final String RULE_TEMPLATE = "composite_rule.ftl";

    private Template template;
    @Autowired
    private ITemplateService templateService;

    @PostConstruct
    public void init() throws IOException {
        // Set up the configuration instance
        Configuration cfg = new Configuration();
        // With an empty base path, the template name is resolved relative to this class's package
        // on the classpath.
        cfg.setTemplateLoader(new ClassTemplateLoader(getClass(), ""));
        // A missing or unreadable template throws IOException here, so the bean fails at startup
        // instead of on first use.
        this.template = cfg.getTemplate(RULE_TEMPLATE);
    }

    @Override
    public String convertRuleDefinitionToRule(RuleDefinition ruleDefinition)
            throws IOException, TemplateException {

        Map<String, Object> params = new HashMap<String, Object>();
        // The template reads the definition under the key "ruleDefinition".
        params.put("ruleDefinition", ruleDefinition);
        return templateService.processTemplateIntoString(template, params);
    }

    @Override
    public RuleDefinition converRuleToRuleDefinition(String rule) {
        RuleDefinition ruleDefinition = new RuleDefinition();
        // Matches lines such as "  # Rule.Definition={...}", with leading whitespace allowed;
        // MULTILINE makes ^ and $ apply per line, and group 1 is the JSON after '='.
        Pattern ruleMetadata = Pattern.compile("^\\s*\\# Rule.Definition\\=(.+)$", Pattern.MULTILINE);
        Matcher matcher = ruleMetadata.matcher(rule);
        // When several lines match, the last one wins; when none match, the empty RuleDefinition
        // created above is kept.
        while (matcher.find()) {
            ruleDefinition = GsonUtils.GSON.fromJson(matcher.group(1), RuleDefinition.class);
        }
        List<OutcomeDefinition> outcomes = new ArrayList<OutcomeDefinition>();
        Pattern outcomesMetadata = Pattern.compile(
                "^\\s*\\# RuleOutcome.Definition\\=(.+)$", Pattern.MULTILINE);
        matcher = outcomesMetadata.matcher(rule);
        // Each outcome line is parsed on its own and appended in the order it appears in the text.
        while (matcher.find()) {
            outcomes.add(GsonUtils.GSON.fromJson(matcher.group(1), OutcomeDefinition.class));
        }
        // Outcomes parsed from their own lines replace any outcome list that the definition JSON
        // carried.
        ruleDefinition.setOutcomeDefinitions(outcomes);
        return ruleDefinition;
    }

    @Override
    public Map<String, OutcomeDefinition> convertRuleToOutcomesMap(String rule) {
        RuleDefinition ruleDefinition = converRuleToRuleDefinition(rule);

        List<OutcomeDefinition> outcomes = ruleDefinition.getOutcomeDefinitions();
        // Outcomes are keyed by outcomeId; if two share an id, the later one in the text replaces
        // the earlier.
        Map<String, OutcomeDefinition> result = new HashMap<String, OutcomeDefinition>(outcomes.size());
        for (OutcomeDefinition outcome : outcomes) {
            result.put(outcome.getOutcomeId(), outcome);
        }
        return result;
    }
}
