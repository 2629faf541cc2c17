/*
 * Drives one hit from uploaded data to a worker's stored answer through the running application's
 * HTTP endpoints. It builds a draft run from FORM and uploads three records to get their hit. It
 * then sets up by hand the rule, marketplace hit type, marketplace hit and stored endpoint task
 * that launching would leave, so that a sandbox worker can accept the hit. Next it fetches the
 * rendered page, checks the record data and template helpers on it, and posts the form back to the
 * page's own action path. Finally it reads the assignment and its answer through the sandbox
 * client.
 */
package com.zallero.appliance.servlet;

import com.zallero.RequesterApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.dorsadex.service.hit.IHitSubmissionDataItemService;
import com.google.common.collect.Lists;
import com.zallero.crowdcontrol.mturk.endpoint.IClientFactory;
import com.zallero.crowdcontrol.mturk.sandbox.MarketplaceServer;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.product.ProductLicenseContext;
import com.zallero.dorsadex.model.product.ProductLicenseContextHolder;
import com.zallero.dorsadex.model.product.ProductLicenseType;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.EndpointTaskStatusEnum;
import com.zallero.requester.model.enums.FileDataType;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.service.file.IFileBaseService;
import com.zallero.requester.service.question.IQuestionService;
import com.zallero.requester.service.rule.IRuleService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IEndpointTaskService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.service.test.FruitTasks;
import com.zallero.requester.service.test.ITestService;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class TaskPageTest {

    /**
     * Template for the task page, with ${...} placeholders and <#list> loops that the renderer
     * fills. The hidden input must echo the assignment id, and each record's fruit field becomes
     * one paragraph. unique('apple','pear','apple') is expected to render apple then pear, with
     * the repeat dropped. unescape('caf%C3%A9') is expected to render the percent-decoded café.
     * The colour input is the one answer the worker posts.
     */
    private static final String FORM = "<html><body><form method=\"post\" action=\"${mturkExternalSubmit}\">"
            + "<input type=\"hidden\" name=\"assignmentId\" value=\"${assignmentId}\"/>"
            + "<#list questions as q><p class=\"fruit\">${q.data['fruit']}</p></#list>"
            + "<#list unique('apple','pear','apple') as f><i>${f}</i></#list>${unescape('caf%C3%A9')}"
            + "<input name=\"colour\"/></form></body></html>";

    /**
     * Captures the value of the first action attribute on the page, the form's submit address, as
     * group 1; the closing quote ends the match.
     */
    private static final Pattern ACTION = Pattern.compile("action=\"([^\"]+)\"");

    @Autowired
    private TestRestTemplate restTemplate;
    @Autowired
    private ITestService testService;
    @Autowired
    private FruitTasks fruitTasks;
    @Autowired
    private IRunService runService;
    @Autowired
    private IFileBaseService fileBaseService;
    @Autowired
    private IHitSubmissionDataItemService dataItemService;
    @Autowired
    private IHitService hitService;
    @Autowired
    private IEndpointTaskService endpointTaskService;
    @Autowired
    private IClientFactory clientFactory;
    @Autowired
    private IRuleService ruleService;
    @Autowired
    private IQuestionService questionService;

    @Test
    public void workerSeesTheTaskDataAndTheFormPostIsTheSubmittedAssignment() throws Exception {
        Run run = createDraftTask("Fruit page " + UUID.randomUUID());
        // Three records with an empty colour for the worker to fill in; the header names the field
        // that q.data['fruit'] reads.
        String csv = "fruit,colour\napple,\nbanana,\ncherry,\n";
        testService.uploadData(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), run.getUuid(),
                "main_data", Files.createTempDirectory("upload").toString());
        List<HitSubmissionDataItem> items = dataItemService
                .getHitSubmissionDataItemFromFile(fileBaseService.getFileId(run.getId(), FileDataType.MAIN_DATA));
        items.forEach(item -> item.setRunId(run.getId()));
        Run uploaded = runService.getByIdEager(run.getId(), "mixStrategy", "question");
        // Lists.partition with size 3 puts all three items into one sublist, so exactly one hit
        // holds apple, banana and cherry, and get(0) is that hit.
        AwsHit hit = hitService.createHitsForRun(Lists.partition(items, 3), uploaded).get(0);
        assertTrue(runService.updateRunStatus(run.getId(), RunStatusEnum.PROCESSING));

        // as the distribution leaves it: a rule on the question, the hit on the marketplace under the run's hit type,
        // its endpoint task stored; a worker has accepted it there
        Crowd crowd = fruitTasks.crowd();
        MarketplaceServer.Account account = fruitTasks.account(crowd, true);
        String hitTypeId = account.registerHitType(run.getTitle(), "Pick the colour", null, new BigDecimal("0.05"),
                3600L, 3600L, null);
        String nativeId = account.createHit(hitTypeId, hit.getExternalURL(), 1, 3600L, null, null).getHitId();
        BusinessRule rule = new BusinessRule();
        rule.setName("Majority " + run.getUuid());
        rule.setUuid(UUID.randomUUID().toString());
        Question question = questionService.getByIdEager(uploaded.getQuestion().getId(), "answers", "instructionItems",
                "faqItems", "workSetting", "templates");
        question.setAdjudicationRule(ruleService.save(rule));
        questionService.save(question);
        // Reloaded with its hit types so that the hit type just registered on the marketplace can
        // be recorded on the run for this crowd.
        Run launched = runService.getByIdEager(run.getId(), "hitTypes", "question", "description");
        launched.addRunHitTypeForCrowd(crowd, hitTypeId, false, false);
        runService.save(launched);
        // Links the marketplace hit id and hit type to the crowd, run and local hit, as a sandbox
        // task that is ASSIGNABLE with one assignment; the local hit is then marked SUBMITTED.
        EndpointTask task = new EndpointTask();
        task.setNativeId(nativeId);
        task.setNativeTypeId(hitTypeId);
        task.setCrowd(crowd);
        task.setRun(uploaded);
        task.setAwsHit(hit);
        task.setSandboxInd(true);
        task.setMaxAssignments(1);
        task.setStatus(EndpointTaskStatusEnum.ASSIGNABLE);
        endpointTaskService.save(task);
        hit.setProcessingStatus(AwsHitProcessingStatusEnum.SUBMITTED);
        hitService.save(hit);
        // "W" plus the 32 hex digits of a random UUID without dashes, upper-cased, 33 characters
        // in all, so each test run has its own worker.
        String workerId = "W" + UUID.randomUUID().toString().replace("-", "").toUpperCase();
        String assignmentId = account.acceptHit(nativeId, workerId).getAssignmentId();

        ResponseEntity<String> page;
        // The page is requested with an SPA product license set in the holder; the finally block
        // clears it even when the request throws, so the context does not stay set afterwards.
        ProductLicenseContextHolder.setContext(new ProductLicenseContext(EnumSet.of(ProductLicenseType.SPA)));
        try {
            // Placeholders expand in order: the local hit's uuid as submissionUUID, then the
            // marketplace hit id, the assignment id and the worker id.
            page = restTemplate.getForEntity("/HTMLRenderer?submissionUUID={hit}&hitId={task}&assignmentId={a}&workerId={w}",
                    String.class, hit.getUuid(), nativeId, assignmentId, workerId);
        } finally {
            ProductLicenseContextHolder.setContext(null);
        }
        assertEquals(HttpStatus.OK, page.getStatusCode());
        // Only apple and banana are checked, adjacent and in that order, each in its own fruit
        // paragraph.
        assertTrue(page.getBody(), page.getBody().contains("<p class=\"fruit\">apple</p><p class=\"fruit\">banana</p>"));
        assertTrue(page.getBody(), page.getBody().contains("name=\"assignmentId\" value=\"" + assignmentId + "\""));
        // Output of the helpers: apple and pear once each, followed directly by the decoded café.
        assertTrue(page.getBody(), page.getBody().contains("<i>apple</i><i>pear</i>caf\u00e9"));
        Matcher action = ACTION.matcher(page.getBody());
        assertTrue(page.getBody(), action.find());

        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("assignmentId", assignmentId);
        form.add("colour", "red");
        // getPath keeps only the path of the rendered action, dropping scheme, host and query, so
        // the two form fields are posted to this test server on its random port.
        ResponseEntity<String> submitted = restTemplate.postForEntity(URI.create(action.group(1)).getPath(), form,
                String.class);
        assertEquals(HttpStatus.OK, submitted.getStatusCode());

        // true asks for the sandbox client of the crowd's license, the side where the hit was
        // created; exactly one assignment, the accepted one, must now be SUBMITTED under the
        // worker's id.
        List<AwsHitAssignment> assignments = clientFactory.getClient(crowd.getLicense(), true).getAssignmentsForHIT(nativeId, null);
        assertEquals(1, assignments.size());
        assertEquals(assignmentId, assignments.get(0).getAssignmentId());
        assertEquals(workerId, assignments.get(0).getWorkerNativeId());
        assertEquals(AwsHitAssignmentProcessingStatus.SUBMITTED, assignments.get(0).getStatus());
        // get(0) relies on colour being the first stored answer of the assignment.
        AwsHitAssignmentAnswer answer = assignments.get(0).getAwsHitAssignmentAnswers().get(0);
        assertEquals("colour", answer.getFormInputName());
        assertEquals("red", answer.getFormInputValue());
    }

    private Run createDraftTask(String title) {
        return fruitTasks.draftTask(title, FORM, 3, 1);
    }
}
