/*
 * Integration tests of campaign design against the full application. They cover questions with
 * their templates, rule maps, instructions and FAQ items, and single and composite campaigns built
 * on them. They also cover copies of tasks, use cases and automation settings, list services for
 * field schemas, rule templates and work categories, and the step difference view. Every test
 * signs in as "designer" before it runs and clears the security context after. Each suffixes its
 * names with a random UUID so that lookups by title or name find only what it created.
 */
package com.zallero.requester.service.campaign.impl;

import com.zallero.RequesterApplication;
import com.zallero.requester.service.test.FruitTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.junit4.SpringRunner;

import com.zallero.campaign.diff.DiffInfo;
import com.zallero.crowdcontrol.service.task.composite.IWorkflowDesignerService;
import com.zallero.dorsadex.model.product.ProductLicenseContext;
import com.zallero.dorsadex.model.product.ProductLicenseContextHolder;
import com.zallero.dorsadex.model.product.ProductLicenseType;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.repository.SimpleCriteriaBuilder.Expression;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.BusinessRuleTemplate;
import com.zallero.requester.model.BusinessRuleTemplateParam;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.ChainVersion;
import com.zallero.requester.model.FAQItem;
import com.zallero.requester.model.FieldSchema;
import com.zallero.requester.model.InstructionItem;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.QuestionRuleMap;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.WorkSettingStep;
import com.zallero.requester.model.enums.CampaignStatus;
import com.zallero.requester.model.enums.CampaignType;
import com.zallero.requester.model.enums.EntityStatus;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.RuleTypeEnum;
import com.zallero.requester.model.enums.TemplateTypeEnum;
import com.zallero.requester.model.usecase.CompositeWorkSetting;
import com.zallero.requester.model.usecase.WorkCategory;
import com.zallero.requester.model.usecase.WorkSetting;
import com.zallero.requester.model.usecase.WorkSettingContentType;
import com.zallero.requester.service.answer.IFieldSchemaService;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.difference.ICampaignStepDiffProvider;
import com.zallero.requester.service.question.IQuestionService;
import com.zallero.requester.service.rule.IRuleService;
import com.zallero.requester.service.rule.IRuleTemplateService;
import com.zallero.requester.service.template.ITemplateService;
import com.zallero.requester.service.usecase.ICompositeWorkSettingService;
import com.zallero.requester.service.usecase.IWorkCategoryService;
import com.zallero.requester.service.usecase.IWorkSettingService;
import com.zallero.requester.util.CampaignUtils;
import com.zallero.requester.util.WorkSettingStepUtil;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class CampaignDesignTest {

    @Autowired
    private FruitTasks fruitTasks;

    @Autowired
    private ITemplateService templateService;
    @Autowired
    private IRuleService ruleService;
    @Autowired
    private IQuestionService questionService;
    @Autowired
    private ICampaignService campaignService;
    @Autowired
    private IWorkSettingService workSettingService;
    @Autowired
    private IFieldSchemaService fieldSchemaService;
    @Autowired
    private IRuleTemplateService ruleTemplateService;
    @Autowired
    private IWorkCategoryService workCategoryService;
    @Autowired
    private IWorkflowDesignerService workflowDesignerService;
    @Autowired
    private ICompositeWorkSettingService compositeWorkSettingService;
    @Autowired
    private ICampaignStepDiffProvider stepDiffProvider;

    /**
     * Name of the signed-in designer, which the filtered row count needs alongside a time zone.
     */
    private String userName;

    @Before
    public void signIn() {
        userName = fruitTasks.signIn("designer").getUsername();
    }

    @After
    public void signOut() {
        // Clearing the context lets the next test start signed out, whatever this one left behind.
        SecurityContextHolder.clearContext();
    }

    @Test
    public void questionKeepsItsPartsAndCompositeCampaignItsStepsUntilDeletedSoftly() {
        String suffix = UUID.randomUUID().toString();
        // Two rules give the question two rule maps, and one of them is later still in use when
        // its deletion is tried.
        BusinessRule majority = saveRule("Majority " + suffix);
        BusinessRule gold = saveRule("Gold " + suffix);
        Template form = new Template();
        form.setName("Grape form " + suffix);
        form.setType(TemplateTypeEnum.TASK);
        form.setContent("<html><body><input name=\"colour\"/></body></html>");
        form.setVersion(new ChainVersion());
        // This blank work setting is never saved itself; the check against getBlank shows that
        // saving the question links it to the shared blank setting instead.
        WorkSetting blank = new WorkSetting();
        blank.setContentType(WorkSettingContentType.BLANK);

        Question question = new Question();
        question.setTitle("Grapes " + suffix);
        question.setStatus(EntityStatus.ACTIVE);
        // The template is saved first, so the question refers to a stored instance.
        question.getTemplates().add(templateService.save(form));
        question.setWorkSetting(blank);
        // ruleMap sets both the question and the rule on the map; the maps are stored together
        // with the question.
        question.getQuestionRuleMaps().add(ruleMap(question, majority));
        question.getQuestionRuleMaps().add(ruleMap(question, gold));
        InstructionItem instruction = new InstructionItem();
        instruction.setName("Pick the colour");
        question.getInstructionItems().add(instruction);
        question.getFaqItems().add(new FAQItem("Rosé?", "Pick red"));
        // The returned entity carries the id that the reload below needs.
        question = questionService.save(question);

        // Reloading with dependencies fills the rule maps, instructions, FAQ items and work
        // setting that the assertions read.
        Question stored = questionService.getByIdWithDependencies(question.getId());
        assertEquals(2, stored.getQuestionRuleMaps().size());
        assertEquals("Pick the colour", stored.getInstructionItems().get(0).getName());
        assertEquals("Pick red", stored.getFaqItems().get(0).getReplyMessage());
        assertEquals(workSettingService.getBlank().getId(), stored.getWorkSetting().getId());
        // A rule still mapped to a question cannot be deleted, so delete returns false.
        assertFalse(ruleService.delete(majority.getId()));

        Campaign step = new Campaign();
        step.setTitle("Grapes step " + suffix);
        step.setType(CampaignType.SINGLE);
        step.setExecutingType(ExecutingTypeEnum.HUMAN);
        step.setStatus(CampaignStatus.ACTIVE);
        step.setQuestion(stored);
        Campaign composite = new Campaign();
        composite.setTitle("Grapes workflow " + suffix);
        composite.setType(CampaignType.COMPOSITE);
        composite.setExecutingType(ExecutingTypeEnum.COMPOSITE);
        composite.setStatus(CampaignStatus.ACTIVE);
        CompositeWorkSetting blankWorkflow = new CompositeWorkSetting();
        blankWorkflow.setContentType(WorkSettingContentType.BLANK);
        composite.setCompositeWorkSetting(blankWorkflow);
        // Links the step into the composite under the gold rule; saving the composite then saves
        // the step with it.
        CampaignUtils.addComposite(composite, step, gold, 5, 0, null);
        composite = campaignService.saveClonedCampaign(composite);

        Campaign storedComposite = campaignService.getByIdEager(composite.getId(), "campaignMaps");
        assertEquals(1, storedComposite.getNonDeletedCampaignMaps().size());
        // From here on the test uses the step as read back from the composite's map, which is the
        // saved instance.
        step = storedComposite.getNonDeletedCampaignMaps().get(0).getCampaign();
        assertTrue(campaignService.isPartOfCompositeCampaign(step));
        SimpleCriteriaBuilder titled = SimpleCriteriaBuilder.getInstance().add(Expression.forName("title").like(suffix));
        // Two rows, the composite and its step, carry the suffix in their titles.
        assertEquals(2, campaignService.getFilteredRowCount(titled, userName, "GMT"));
        // The soft delete is refused with "campaign_exist" while a campaign still uses the
        // question.
        assertEquals("campaign_exist", questionService.softDeleteQuestion(stored));

        // The composite is deleted before its step; after both deletions the question is free.
        campaignService.delete(composite);
        campaignService.delete(step);

        assertFalse(campaignService.isPartOfCompositeCampaign(step));
        assertEquals(0, campaignService.getFilteredRowCount(titled, userName, "GMT"));
        // An empty string means the soft delete went through, and the question row stays with
        // status DELETED.
        assertEquals("", questionService.softDeleteQuestion(stored));
        assertEquals(EntityStatus.DELETED, questionService.getById(stored.getId()).getStatus());
    }

    @Test
    public void copiesOfATaskAndAProcessKeepTheirPartsAndLeaveTheOriginalsTheirs() {
        String suffix = UUID.randomUUID().toString();
        BusinessRule gold = saveRule("Gold " + suffix);
        Template form = new Template();
        form.setName("Plum form " + suffix);
        form.setType(TemplateTypeEnum.TASK);
        form.setContent("<html><body><input name=\"ripe\"/></body></html>");
        form.setVersion(new ChainVersion());
        WorkSetting blank = new WorkSetting();
        blank.setContentType(WorkSettingContentType.BLANK);
        Question question = new Question();
        question.setTitle("Plums " + suffix);
        question.setStatus(EntityStatus.ACTIVE);
        question.getTemplates().add(templateService.save(form));
        question.setWorkSetting(blank);
        question.getQuestionRuleMaps().add(ruleMap(question, gold));
        question.getFaqItems().add(new FAQItem("Soft?", "Ripe"));
        question = questionService.save(question);
        Campaign step = new Campaign();
        step.setTitle("Plums step " + suffix);
        step.setExecutingType(ExecutingTypeEnum.HUMAN);
        step.setQuestion(question);
        Campaign composite = new Campaign();
        composite.setTitle("Plums workflow " + suffix);
        composite.setExecutingType(ExecutingTypeEnum.COMPOSITE);
        CampaignUtils.addComposite(composite, step, gold, 5, 0, null);
        composite = campaignService.saveClonedCampaign(composite);

        // The use-case copy gets a new UUID and its own step map, while the original composite
        // keeps its single map.
        Campaign useCase = campaignService.createCopyCampaignForUseCase(composite.getUuid());
        assertFalse(useCase.getUuid().equals(composite.getUuid()));
        assertEquals(1, campaignService.getByIdEager(useCase.getId(), "campaignMaps").getNonDeletedCampaignMaps().size());
        assertEquals(1, campaignService.getByIdEager(composite.getId(), "campaignMaps").getNonDeletedCampaignMaps().size());
        CompositeWorkSetting automation = new CompositeWorkSetting();
        automation.setName("Plums automation " + suffix);
        automation.setVersion(new ChainVersion());
        automation.setCampaign(useCase);
        // The automation setting is tied to the use-case copy, and the copy made next belongs to a
        // different campaign with its own single step.
        automation = compositeWorkSettingService.saveWithCampaign(automation);
        Campaign automationCopy = compositeWorkSettingService.copy(automation.getId(), "Plums automation copy " + suffix)
                .getCampaign();
        assertFalse(automationCopy.getId().equals(useCase.getId()));
        assertEquals(1, campaignService.getByIdEager(automationCopy.getId(), "campaignMaps").getNonDeletedCampaignMaps().size());

        // Copying the task must give its question the same rule map and FAQ item while leaving the
        // original question's own untouched.
        Campaign stepCopy = workflowDesignerService.copyTask(step.getUuid(), "Plums copy " + suffix, new HashMap<>());
        Question copied = questionService.getByIdWithDependencies(stepCopy.getQuestion().getId());
        Question original = questionService.getByIdWithDependencies(question.getId());
        for (Question stored : Arrays.asList(copied, original)) {
            assertEquals(1, stored.getQuestionRuleMaps().size());
            assertEquals("Ripe", stored.getFaqItems().get(0).getReplyMessage());
        }
        // The copy's hit template takes the copy's name, and the original keeps the form's name.
        assertEquals("Plums copy " + suffix, copied.getHitTemplate().getName());
        assertEquals(form.getName(), original.getHitTemplate().getName());
    }

    @Test
    public void stepsOfAWorkSettingMakeTheCompositeCampaignOfItsQuestion() {
        String suffix = UUID.randomUUID().toString();
        WorkSettingStep thisStep = new WorkSettingStep();
        // DEFAULT_THIS_CAMPAIGN_ID makes the step refer to the campaign built from the question
        // itself.
        thisStep.setCampaignId(WorkSettingStepUtil.DEFAULT_THIS_CAMPAIGN_ID);
        thisStep.setBusinessRule(saveRule("Gold " + suffix));
        thisStep.setBlockSize(5);
        thisStep.setStepIndex(0);
        WorkSetting setting = new WorkSetting();
        setting.setName("Cherry setting " + suffix);
        setting.setVersion(new ChainVersion());
        setting.getWorkSettingSteps().add(thisStep);
        // The setting is saved before the question refers to it.
        setting = workSettingService.save(setting);
        Template form = new Template();
        form.setName("Cherry form " + suffix);
        form.setType(TemplateTypeEnum.TASK);
        form.setContent("<html><body><input name=\"stone\"/></body></html>");
        form.setVersion(new ChainVersion());
        Question question = new Question();
        question.setTitle("Cherries " + suffix);
        question.getTemplates().add(form);
        question.setWorkSetting(setting);
        question = questionService.save(question);

        // The question is reloaded with dependencies so its work setting steps are present when
        // the composite is built.
        campaignService.createAndSaveCompositeCampaign(questionService.getByIdWithDependencies(question.getId()));

        // The composite is named after the question's title followed by " [COMPOSITE]".
        Campaign composite = campaignService.findByName(question.getTitle() + " [COMPOSITE]").get(0);
        List<CampaignMap> steps = campaignService.getByIdEager(composite.getId(), "campaignMaps").getNonDeletedCampaignMaps();
        assertEquals(1, steps.size());
        // The step's block size of 5 carries over into the campaign map.
        assertEquals(Integer.valueOf(5), steps.get(0).getBlockSize());
    }

    @Test
    public void designListsKeepWhatIsSaved() {
        String suffix = UUID.randomUUID().toString();
        FieldSchema schema = new FieldSchema();
        schema.setName("Harvest " + suffix);
        Long schemaId = fieldSchemaService.save(schema).getId();
        assertTrue(fieldSchemaService.findAll().stream().anyMatch(s -> s.getId().equals(schemaId)));

        BusinessRuleTemplate template = new BusinessRuleTemplate();
        template.setName("Agreement " + suffix);
        for (String name : Arrays.asList("maxTries", "minAgree", "note")) {
            BusinessRuleTemplateParam param = new BusinessRuleTemplateParam();
            param.setName(name);
            param.setTemplate(template);
            template.getParams().add(param);
        }
        Long templateId = ruleTemplateService.save(template).getId();
        // deleteParams removes params by name, so dropping "note" leaves two of the three.
        ruleTemplateService.deleteParams(templateId, Collections.singleton("note"));
        assertEquals(2, ruleTemplateService.getByIdEager(templateId, "params").getParams().size());

        WorkCategory category = new WorkCategory();
        category.setName("Orchard " + suffix);
        category.setExecutingType(ExecutingTypeEnum.HUMAN);
        // The category is saved first so the setting refers to a stored category.
        category = workCategoryService.save(category);
        WorkSetting setting = new WorkSetting();
        setting.setName("Orchard setting " + suffix);
        setting.setCategory(category);
        setting.setVersion(new ChainVersion());
        workSettingService.save(setting);
        Long categoryId = category.getId();
        // findFirst().get() fails the test if the enabled HUMAN list does not include the new
        // category.
        WorkCategory listed = workCategoryService.getEnabledByType(ExecutingTypeEnum.HUMAN).stream()
                .filter(c -> c.getId().equals(categoryId)).findFirst().get();
        assertEquals(1, listed.getWorkSettings().size());

        WorkSetting blank = new WorkSetting();
        blank.setContentType(WorkSettingContentType.BLANK);
        // A blank work setting with no name or version can still be saved.
        assertNotNull(workSettingService.save(blank));
    }

    @Test
    public void stepDifferenceShowsTheAutoApprovalDelayOnlyOnTheSideThatHasIt() {
        DiffInfo diff;
        // The difference is computed with an SPA license in the holder, and the finally block
        // resets it even if the call throws.
        ProductLicenseContextHolder.setContext(new ProductLicenseContext(EnumSet.of(ProductLicenseType.SPA)));
        try {
            // Only the first step, passed as yours, has an auto approval delay (86400); the second
            // has none.
            diff = stepDiffProvider.getStepDifference(humanStep(86400L), humanStep(null));
        } finally {
            ProductLicenseContextHolder.setContext(null);
        }
        // The text of the difference side is passed as the failure message, so a failing check
        // shows what was produced.
        assertTrue(diff.getYours(), diff.getYours().contains("Auto approval delay"));
        assertFalse(diff.getTheirs(), diff.getTheirs().contains("Auto approval delay"));
    }

    /**
     * The question gets empty JSON content, so only the auto approval delay differs between the
     * two steps.
     */
    private static Campaign humanStep(Long autoApprovalDelay) {
        Question question = new Question();
        question.setJsonContent("{}");
        question.setAutoApprovalDelay(autoApprovalDelay);
        Campaign step = new Campaign();
        step.setExecutingType(ExecutingTypeEnum.HUMAN);
        step.setQuestion(question);
        return step;
    }

    /**
     * Saves a workflow rule with a fresh UUID so each test gets rules of its own.
     */
    private BusinessRule saveRule(String name) {
        BusinessRule rule = new BusinessRule();
        rule.setName(name);
        rule.setUuid(UUID.randomUUID().toString());
        rule.setRuleType(RuleTypeEnum.WORKFLOW_RULE);
        return ruleService.save(rule);
    }

    private static QuestionRuleMap ruleMap(Question question, BusinessRule rule) {
        QuestionRuleMap map = new QuestionRuleMap();
        map.setQuestion(question);
        map.setBusinessRule(rule);
        return map;
    }
}
