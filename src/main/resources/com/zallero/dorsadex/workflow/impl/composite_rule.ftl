<#macro json value><#compress>
<#if !value??>null<#elseif value?is_boolean>${value?c}<#elseif value?is_number>${value?c}<#elseif value?is_string>"${value?json_string?replace("*/", "*\\/")}"<#elseif value?is_sequence>[<#list value as item><@json item/><#sep>,</#sep></#list>]<#elseif value?is_hash_ex>{<#list value?keys as key>"${key?json_string?replace("*/", "*\\/")}":<@json value[key]/><#sep>,</#sep></#list>}<#else>"${value?string?json_string?replace("*/", "*\\/")}"</#if>
</#compress></#macro>
<#macro outcomeJson outcome>{"outcomeId":<@json outcome.outcomeId!""/>,"conditional":${outcome.conditional?c},"renameAutomationAnswerItem":${outcome.renameAutomationAnswerItem?c},"conditions":<@json outcome.conditions/>,"customConditions":<@json outcome.customConditions/>}</#macro>
package com.zallero.objective.rules.composite

import com.zallero.objective.model.CompositeRuleContext;
import com.zallero.objective.model.CompositeRuleDataItemContext;

global com.zallero.objective.IRuleContext source;
global org.slf4j.Logger log;
global java.util.Map params;

/*
# Rule.Definition={}
<#list ruleDefinition.outcomeDefinitions as outcome>
# RuleOutcome.Definition=<@outcomeJson outcome/>
</#list>
*/

rule "Load composite rule data"
    dialect "mvel"
    salience 100
when
    $ctx : CompositeRuleContext(initialized == false)
then
    $ctx.updateWorkingMemory();
end
<#list ruleDefinition.outcomeDefinitions as outcome>

rule "Outcome ${outcome?index}: ${(outcome.outcomeId!"")?j_string}"
    dialect "mvel"
when
    $ctx : CompositeRuleContext(initialized == true)
    $item : CompositeRuleDataItemContext()
<#if outcome.conditional>
    eval(<#if outcome.customConditions?has_content><#list outcome.customConditions as condition>(${condition})<#sep> && </#sep></#list><#else>false</#if>)
</#if>
then
    $ctx.logExecutedRule(drools.getRule().getName());
    $ctx.sendResultTo("${(outcome.outcomeId!"")?j_string}", $item);
end
</#list>

rule "Default outcomes"
    dialect "mvel"
    salience -100
when
    $ctx : CompositeRuleContext(initialized == true)
    $item : CompositeRuleDataItemContext()
then
    $ctx.sendResultToUnconditionalOutcomes($item, true);
end
