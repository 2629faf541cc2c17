/*
 * Checks the outcome routing of a workflow step from end to end. Outcome definitions are rendered
 * into rule text with the converter's FreeMarker template, and the converter parses that text back
 * into outcomes. The text is also attached as the business rule of the first step of a three-step
 * process built in memory. Each record goes through the context builder, then the rule executor,
 * then the post processor; the record's campaign map id then names the next step. The tests cover
 * a conditional outcome with a default fallback, and a record that matches two outcomes when one
 * of the target steps is streamed.
 */
package com.zallero.dorsadex.workflow.impl;

import com.zallero.RequesterApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.ui.freemarker.FreeMarkerTemplateUtils;

import freemarker.cache.ClassTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

import com.dorsadex.service.exception.StatelessCompositeRuleProcessingException;
import com.dorsadex.service.stream.StatelessCompositeRuleContextBuilder;
import com.dorsadex.service.stream.StatelessCompositeRulePostProcessor;
import com.dorsadex.service.stream.StatelessExecutorContext;
import com.zallero.dorsadex.model.workflow.OutcomeDefinition;
import com.zallero.dorsadex.model.workflow.RuleDefinition;
import com.zallero.dorsadex.workflow.ICompositeRuleOutcomesConverter;
import com.zallero.objective.IRuleExecutor;
import com.zallero.objective.model.CompositeRuleContext;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.CompositeStepLink;
import com.zallero.requester.model.Run;

/**
 * A workflow step whose rule is written from outcome definitions through composite_rule.ftl, compiled
 * by Drools and run on one record, the way the stateless step execution runs it (rule executor, then
 * post processor).
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class CompositeRuleOutcomesConverterTest {

    /**
     * One text serves both as the condition written into the rule and as the value expected when
     * the rendered rule is parsed back.
     */
    private static final String CONDITION = "$item.hasValue(\"decision\", \"yes\")";

    @Autowired
    private ICompositeRuleOutcomesConverter converter;
    @Autowired
    private IRuleExecutor ruleExecutor;
    @Autowired
    private StatelessCompositeRuleContextBuilder contextBuilder;
    @Autowired
    private StatelessCompositeRulePostProcessor postProcessor;

    @Test
    public void routesRecordToOutcomeWhoseAnswerConditionHoldsElseToDefault() throws Exception {
        String content = render(outcome("accepted", CONDITION));
        // The parsed map is keyed by outcome id, so the rendered condition can be read back under
        // "accepted".
        OutcomeDefinition parsed = converter.convertRuleToOutcomesMap(content).get("accepted");
        assertEquals(Collections.singletonList(CONDITION), parsed.getCustomConditions());

        Run run = process(content);
        CampaignMap review = step(run, 1);

        // With decision "yes" the condition holds, so the record goes to step 2 (id 1002), and its
        // output keeps both input fields.
        StatelessExecutorContext yes = execute(run, review, "yes");
        assertEquals(step(run, 2).getId(), yes.getCampaignMapId());
        assertEquals("yes", yes.getOutputData().get("decision"));
        assertEquals("apple", yes.getOutputData().get("fruit"));

        // With "no" no condition holds, so the record falls to the default outcome "other", which
        // is step 3 (id 1003).
        StatelessExecutorContext no = execute(run, review, "no");
        assertEquals(step(run, 3).getId(), no.getCampaignMapId());
        assertEquals("no", no.getOutputData().get("decision"));
    }

    @Test
    public void unconditionalOutcomeTakesEveryRecordAndSplitToStreamedStepIsRefused() throws Exception {
        // Here "other" is a rendered outcome with no condition, so it takes every record.
        Run run = process(render(outcome("accepted", CONDITION), outcome("other", null)));
        CampaignMap review = step(run, 1);

        // A "no" record matches only the unconditional outcome and goes to step 3.
        assertEquals(step(run, 3).getId(), execute(run, review, "no").getCampaignMapId());

        // A "yes" record now matches both outcomes; once step 2 is streamed, the post processor
        // must refuse to send the record to two steps.
        step(run, 2).setStreamed(true);
        try {
            execute(run, review, "yes");
            fail("a record sent to two steps, one of them streamed, must be refused");
        } catch (StatelessCompositeRuleProcessingException expected) {
            assertTrue(expected.getMessage().contains("more than one next step"));
        }
    }

    /**
     * The conditional flag is tied to whether a condition is given, so a null condition makes an
     * outcome that matches every record.
     */
    private static OutcomeDefinition outcome(String outcomeId, String condition) {
        OutcomeDefinition outcome = new OutcomeDefinition();
        outcome.setOutcomeId(outcomeId);
        outcome.setConditional(condition != null);
        if (condition != null) {
            outcome.addCustomCondition(condition);
        }
        return outcome;
    }

    /**
     * A process of three steps: the review step (1) with the rule, whose "accepted" outcome leads to
     * step 2 and whose default outcome "other" leads to step 3.
     */
    private static Run process(String ruleContent) {
        BusinessRule rule = new BusinessRule();
        rule.setName("Route by decision");
        rule.setContent(ruleContent);
        CampaignMap review = newStep(1, "Review");
        review.setBusinessRule(rule);
        CampaignMap approved = newStep(2, "Approved");
        CampaignMap fallback = newStep(3, "Fallback");
        // "accepted" is an ordinary link to step 2, and "other" is the default link to step 3.
        review.setOutcomeLinks(Arrays.asList(link(review, approved, "accepted", false),
                link(review, fallback, "other", true)));
        Campaign process = new Campaign();
        process.setTitle("Fruit process");
        // step() reads these steps back by position, so the test expects this set to give review,
        // approved and fallback in that order.
        process.setCampaignMaps(new TreeSet<>(Arrays.asList(review, approved, fallback)));
        Run run = new Run();
        // The run is never saved, so a fixed UUID is enough.
        run.setUuid("fruit-run");
        run.setCampaign(process);
        return run;
    }

    /**
     * Positions are counted from 1, so step(run, 2) is element 1 of the non-deleted maps.
     */
    private static CampaignMap step(Run run, int index) {
        return run.getCampaign().getNonDeletedCampaignMaps().get(index - 1);
    }

    private static String render(OutcomeDefinition... outcomes) throws Exception {
        RuleDefinition definition = new RuleDefinition();
        definition.getOutcomeDefinitions().addAll(Arrays.asList(outcomes));
        return render(definition);
    }

    /**
     * Renders composite_rule.ftl as the converter does; the converter's own call goes through the
     * template service, which asks for the product licence.
     */
    private static String render(RuleDefinition definition) throws Exception {
        // The loader resolves templates relative to the converter's class, so composite_rule.ftl
        // is read from the converter's package, and the model exposes the definition as
        // ruleDefinition.
        Configuration configuration = new Configuration();
        configuration.setTemplateLoader(new ClassTemplateLoader(CompositeRuleOutcomesConverter.class, ""));
        Template template = configuration.getTemplate("composite_rule.ftl");
        return FreeMarkerTemplateUtils.processTemplateIntoString(template,
                Collections.singletonMap("ruleDefinition", definition));
    }

    /**
     * The record enters at the given step with fixed input, and the three calls must run in this
     * order: the context is built from the record, the rules run on it, and the post processor
     * writes the next step id and the output data back onto the same record.
     */
    private StatelessExecutorContext execute(Run run, CampaignMap step, String decision) {
        StatelessExecutorContext record = new StatelessExecutorContext(step.getId(), 1L, 7L);
        record.getInputData().put("fruit", "apple");
        record.getInputData().put("decision", decision);
        CompositeRuleContext ruleContext = contextBuilder.build(run, step, record);
        ruleExecutor.executeRules(ruleContext);
        postProcessor.process(run, step, ruleContext, record);
        return record;
    }

    private static CampaignMap newStep(int index, String title) {
        Campaign campaign = new Campaign();
        campaign.setTitle(title);
        CampaignMap step = new CampaignMap();
        // Ids 1001 to 1003 make each step's id distinct, so a check of getCampaignMapId shows
        // which step was chosen.
        step.setId(1000L + index);
        step.setStepIndex(index);
        step.setCampaign(campaign);
        // Each step starts with its own mutable list of outcome links; process() replaces the
        // review step's list.
        step.setOutcomeLinks(new ArrayList<CompositeStepLink>());
        return step;
    }

    private static CompositeStepLink link(CampaignMap from, CampaignMap to, String outcomeId, boolean defaultOutcome) {
        CompositeStepLink link = new CompositeStepLink();
        link.setFromStep(from);
        link.setToStep(to);
        link.setOutcomeId(outcomeId);
        link.setDefaultOutcome(defaultOutcome);
        return link;
    }
}
