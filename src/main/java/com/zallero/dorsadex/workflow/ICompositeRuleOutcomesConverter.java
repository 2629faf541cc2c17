package com.zallero.dorsadex.workflow;

import com.zallero.dorsadex.model.workflow.OutcomeDefinition;
import com.zallero.dorsadex.model.workflow.RuleDefinition;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.Map;

/**
 * Converts between rule definitions and the text rule format, where the definition and outcomes
 * travel as comment metadata lines.
 */
public interface ICompositeRuleOutcomesConverter {

    /**
     * Convert rule definition to composite rule system format.
     * @param ruleDefinition Rule definition
     * @return Rule in composite rule server format
     */
    String convertRuleDefinitionToRule(RuleDefinition ruleDefinition) throws IOException, TemplateException;

    /**
     * Parse <b>composite rule</b> system rule to a rule definition with the outcomes list.
     * @param rule Rule in composite rule server format
     * @return Rule definition
     */
    RuleDefinition converRuleToRuleDefinition(String rule);

    /**
     * Parse <b>composite rule</b> system rule and extract outcomes From it.
     * @param rule Rule in composite rule server format
     * @return Outcomes index with outcomeId as key
     */
    Map<String, OutcomeDefinition> convertRuleToOutcomesMap(String rule);
}
