/*
 * Exercises the marketplace client that IClientFactory returns for a crowd, against the sandbox
 * MarketplaceServer, whose accounts are keyed by the license's access key. Each test builds its
 * crowd, run and hits in memory with random UUIDs, so it works in a fresh account. createTask
 * registers a hit type and records it on the run before creating the task, and submit plays a
 * worker through the server account. The tests check task creation and reuse, judging answers
 * against gold, approval, rejection and their charges to the balance, worker qualifications,
 * sandbox and production kept apart, an unreachable marketplace and an unknown driver id.
 */
package com.zallero.crowdcontrol.mturk.endpoint.impl;

import com.zallero.RequesterApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

import com.amazonaws.mturk.requester.doc._2012_03_25.AssignmentStatus;
import com.dorsadex.utils.rest.UnsuccessfulOperationException;
import com.zallero.account.model.License;
import com.zallero.account.model.endpoint.MturkEndpointConfig;
import com.zallero.crowdcontrol.mturk.bean.AssignQualificationBean;
import com.zallero.crowdcontrol.mturk.endpoint.IClientFactory;
import com.zallero.crowdcontrol.mturk.endpoint.bean.IClient;
import com.zallero.crowdcontrol.mturk.exception.ServiceUnavailableException;
import com.zallero.crowdcontrol.mturk.impl.CreateHitsContext;
import com.zallero.crowdcontrol.mturk.sandbox.MarketplaceServer;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.task.CreateEndpointTaskResult;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CustomQualification;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.model.enums.EndpointTaskStatusEnum;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class MarketplaceClientTest {

    /**
     * Already carries a query, so the task question is expected to append the submission uuid with
     * & rather than ?.
     */
    private static final String FORM_URL = "https://forms.example.com/task?lang=en";

    @Autowired
    private IClientFactory clientFactory;

    @Test
    public void createsTasksOfARunAndJudgesTheSubmittedAnswersAgainstGold() {
        Crowd crowd = crowd();
        Run run = run(crowd, 0.5);
        IClient client = clientFactory.getClient(crowd, true);
        AwsHit hit = hit(1L);

        EndpointTask task = createTask(client, run, crowd, hit);

        MarketplaceServer.Account account = account(crowd, true);
        // createTask stored the new hit type on the run for this crowd, and the task must carry
        // the same type id.
        assertEquals(run.getRunHitTypeIdByCrowd(crowd, false), task.getNativeTypeId());
        // compareTo ignores scale, so the run price 0.5 matches the hit type's reward written as
        // 0.50.
        assertEquals(0, new BigDecimal("0.50").compareTo(account.getHitType(task.getNativeTypeId()).getReward()));
        assertEquals(FORM_URL + "&submissionUUID=" + hit.getUuid(), account.getHit(task.getNativeId()).getQuestion());
        // Equal to the question's maxAssignments of 2.
        assertEquals(2, task.getMaxAssignments());
        assertEquals(EndpointTaskStatusEnum.ASSIGNABLE, task.getStatus());

        // the same record is not put twice on the marketplace, unless it is registered as a new task of the record
        CreateHitsContext again = context(run, crowd, hit);
        assertEquals(task.getNativeId(), client.createEndpointTasks(again).getEndpointTasks().get(0).getNativeId());
        // registerHitSuffix takes the hit's id and its existing native id; after it, the same
        // context leads to a second marketplace task.
        again.registerHitSuffix(hit.getId(), task.getNativeId());
        assertNotEquals(task.getNativeId(), client.createEndpointTasks(again).getEndpointTasks().get(0).getNativeId());

        // The first answer has spaces around it and is lower case, yet it is judged correct
        // against the gold value Red below, so the comparison trims and ignores case; blue is
        // judged wrong.
        submit(account, task, "W1-" + crowd.getName(), " red ");
        submit(account, task, "W2-" + crowd.getName(), "blue");

        // Index 0 is taken to be the first worker's assignment, so the test relies on assignments
        // being listed in submission order.
        List<AwsHitAssignment> assignments = client.getAssignmentsForHIT(task.getNativeId(), null);
        assertEquals(2, assignments.size());
        AwsHitAssignmentAnswer right = answer(assignments.get(0), "7_color_toCheck");
        AwsHitAssignmentAnswer wrong = answer(assignments.get(1), "7_color_toCheck");
        assertEquals(AwsHitAssignmentProcessingStatus.SUBMITTED, assignments.get(0).getStatus());
        assertTrue(right.isCorrect());
        // The answer is marked as gold and reports Red, the value sent in gold_7_color_toCheck, as
        // the correct value.
        assertEquals(Boolean.TRUE, right.getGold());
        assertEquals("Red", right.getCorrectInputValue());
        assertFalse(wrong.isCorrect());
        // The gold field is itself stored as an answer and flagged as a value known in advance.
        assertTrue(answer(assignments.get(1), "gold_7_color_toCheck").isInAdvanceKnownValue());
        // Both of its two assignments are submitted, so the task reads back as REVIEWABLE.
        assertEquals(EndpointTaskStatusEnum.REVIEWABLE, client.getEndpointTask(task.getNativeId()).getStatus());
    }

    @Test
    public void approvesAndRejectsSubmittedWorkAndPaysFromTheBalance() {
        Crowd crowd = crowd();
        Run run = run(crowd, 0.5);
        IClient client = clientFactory.getClient(crowd, true);
        EndpointTask task = createTask(client, run, crowd, hit(1L));
        MarketplaceServer.Account account = account(crowd, true);
        String first = submit(account, task, "W1-" + crowd.getName(), "red");
        String second = submit(account, task, "W2-" + crowd.getName(), "blue");

        // Each call takes a map of assignment id to feedback text and returns a map of assignment
        // id to whether the marketplace carried out the action.
        assertEquals(Collections.singletonMap(first, true), client.approveAssignment(feedback(first, "Thank you")));
        assertEquals(Collections.singletonMap(second, true), client.rejectAssignment(feedback(second, "Wrong colour")));
        // work already judged is refused by the marketplace and reported as not done
        assertEquals(Collections.singletonMap(second, false), client.approveAssignment(feedback(second, "Retry")));
        assertEquals(Collections.singletonMap(first, false), client.rejectAssignment(feedback(first, "Retry")));

        // Filtering by APPROVED returns only the first assignment; the rejected one is left out.
        List<AwsHitAssignment> approved = client.getAssignmentsForHIT(task.getNativeId(),
                new AssignmentStatus[] { AssignmentStatus.APPROVED });
        assertEquals(1, approved.size());
        assertEquals(first, approved.get(0).getAssignmentId());
        assertEquals(AwsHitAssignmentProcessingStatus.APPROVED, approved.get(0).getStatus());
        // reward 0.50 plus the marketplace fee of 20 %
        assertEquals(0, new BigDecimal("9999.40").compareTo(client.getAccountBalance()));

        // A rejected assignment can be approved once; the second attempt returns false instead of
        // throwing.
        assertTrue(client.approveRejectedAssignment(second, "Accepted after review"));
        assertFalse(client.approveRejectedAssignment(second, "Twice"));
        // The late approval charges another 0.50 reward plus 0.10 fee, so 9999.40 - 0.60 =
        // 9998.80, counted from the new account's 10000.00.
        assertEquals(0, new BigDecimal("9998.80").compareTo(client.getAccountBalance()));
    }

    @Test
    public void grantsUpdatesAndRevokesAQualificationOfAWorker() throws Exception {
        Crowd crowd = crowd();
        IClient client = clientFactory.getClient(crowd, true);
        CustomQualification qualification = new CustomQualification();
        qualification.setName("Colour expert " + crowd.getName());
        qualification.setActive(true);
        // Returns the marketplace's qualification type id, which every later call uses.
        String typeId = client.createQualification(qualification, crowd.getLicense());
        String workerId = "W-" + crowd.getName();

        // Granted without a score (null), the worker's score reads back as 1.
        assertTrue(client.assignQualification(new AssignQualificationBean(typeId, null, workerId, true), crowd.getLicense()));
        assertEquals(Integer.valueOf(1), client.getQualificationScore(typeId, workerId));
        try {
            client.assignQualification(new AssignQualificationBean(typeId, 50, workerId, true), crowd.getLicense());
            fail("a worker cannot be granted the same qualification twice");
        } catch (UnsuccessfulOperationException expected) {
            // refused by the marketplace
        }
        // A new score goes through updateQualificationScore: 80 replaces the granted 1, and the
        // type still lists one holder.
        assertTrue(client.updateQualificationScore(new AssignQualificationBean(typeId, 80, workerId, true)));
        assertEquals(Integer.valueOf(80), client.getQualificationScore(typeId, workerId));
        assertEquals(1, client.getQualificationsForQualificationType(typeId).size());

        // After revocation the worker has no score (null), and a second revocation returns false
        // rather than throwing.
        assertTrue(client.revokeQualification(workerId, typeId, "Too many errors"));
        assertNull(client.getQualificationScore(typeId, workerId));
        assertFalse(client.revokeQualification(workerId, typeId, "Again"));
        try {
            client.createQualification(qualification, crowd.getLicense());
            fail("qualification names are unique in an account");
        } catch (UnsuccessfulOperationException expected) {
            // refused by the marketplace
        }
    }

    @Test
    public void keepsSandboxApartAndReportsAnUnreachableMarketplace() {
        Crowd crowd = crowd();
        Run run = run(crowd, 0.5);
        IClient sandbox = clientFactory.getClient(crowd, true);
        IClient production = clientFactory.getClient(crowd, false);
        EndpointTask task = createTask(sandbox, run, crowd, hit(1L));
        // The production client of the same crowd does not see a task made on the sandbox.
        assertNull(production.getEndpointTask(task.getNativeId()));
        // getClient(task) picks the client from the stored task and finds the task on the side
        // where it was created.
        EndpointTask fromTask = clientFactory.getClient(task).getEndpointTask(task.getNativeId());
        assertEquals(task.getNativeId(), fromTask.getNativeId());

        // a run without a task type for the crowd: each record is reported, no task is made
        Run withoutType = run(crowd, 0.5);
        AwsHit hit = hit(2L);
        // No hit type was added to this run for the crowd, so the hit appears in the error
        // messages, keyed by the hit itself.
        CreateEndpointTaskResult result = sandbox.createEndpointTasks(context(withoutType, crowd, hit));
        assertTrue(result.getEndpointTasks().isEmpty());
        assertTrue(result.getErrorHitMessages().containsKey(hit));

        // The server is found by the driver's sandbox endpoint URL; it is unavailable only inside
        // the block, and finally restores it so that later calls and tests reach it.
        MarketplaceServer server = MarketplaceServer.at(driver().getEndpointUrl(true));
        server.setAvailable(false);
        try {
            try {
                sandbox.getAccountBalance();
                fail("balance of an unreachable marketplace");
            } catch (ServiceUnavailableException expected) {
                // the caller retries later
            }
            try {
                sandbox.approveAssignment(feedback("A-" + crowd.getName(), "ok"));
                fail("approval on an unreachable marketplace");
            } catch (ServiceUnavailableException expected) {
                // not reported as a refusal of the assignment
            }
        } finally {
            server.setAvailable(true);
        }
        // Once the server is reachable again, the balance is the untouched 10000.00 of a new
        // account.
        assertEquals(0, new BigDecimal("10000.00").compareTo(sandbox.getAccountBalance()));

        try {
            License license = crowd.getLicense();
            // The crowd belongs to this test alone, so changing its license's driver id affects
            // nothing else.
            license.getEndpointConfig().setDriverId("no-such-marketplace");
            clientFactory.getClient(license, true);
            fail("a license naming an unknown driver");
        } catch (IllegalArgumentException expected) {
            // the driver id is checked
        }
    }

    /**
     * The random suffix gives the crowd a unique name, license uuid and access key, so the server
     * keeps a separate account for it; the id is always 1.
     */
    private Crowd crowd() {
        String suffix = UUID.randomUUID().toString();
        MturkEndpointConfig config = new MturkEndpointConfig();
        config.setAccessKey("KEY-" + suffix);
        License license = new License();
        license.setUuid(suffix);
        license.setName("License " + suffix);
        license.setEndpointConfig(config);
        Crowd crowd = new Crowd();
        crowd.setId(1L);
        crowd.setName(suffix);
        crowd.setLicense(license);
        return crowd;
    }

    /**
     * The price is set as both the crowd price and the current crowd price. The question allows
     * two assignments, uses FORM_URL as its external form and has an expired time of 2 * 3600 *
     * 1000 = 7,200,000 ms.
     */
    private static Run run(Crowd crowd, double price) {
        Campaign campaign = new Campaign();
        campaign.setTitle("Colour of the car " + crowd.getName());
        RunDescription description = new RunDescription();
        description.setCrowdPrices(price);
        description.setCurrentCrowdPrices(price);
        Question question = new Question();
        question.setMaxAssignments(2L);
        question.setExternalFormUrl(FORM_URL);
        question.setExpiredTime(2L * 3600L * 1000L);
        Run run = new Run();
        run.setUuid(UUID.randomUUID().toString());
        run.setCampaign(campaign);
        run.setDescription(description);
        run.setQuestion(question);
        return run;
    }

    /**
     * Unsaved hit with the given id and a random uuid; the uuid becomes the submissionUUID in the
     * task's question.
     */
    private static AwsHit hit(long id) {
        AwsHit hit = new AwsHit();
        hit.setId(id);
        hit.setUuid(UUID.randomUUID().toString());
        return hit;
    }

    /**
     * Context for creating the marketplace task of a single hit of the run for the crowd.
     */
    private static CreateHitsContext context(Run run, Crowd crowd, AwsHit hit) {
        CreateHitsContext context = new CreateHitsContext();
        context.setRun(run);
        context.setCrowd(crowd);
        context.setHits(Collections.singletonList(hit));
        return context;
    }

    /**
     * The hit type must be recorded on the run before createEndpointTasks; without it the hit is
     * reported as an error and no task is made, as the sandbox test shows. Fails the test unless
     * the result holds exactly one task and no error.
     */
    private static EndpointTask createTask(IClient client, Run run, Crowd crowd, AwsHit hit) {
        String hitTypeId = client.createHITType(run, crowd, false, false, null);
        run.addRunHitTypeForCrowd(crowd, hitTypeId, false, false);
        CreateEndpointTaskResult result = client.createEndpointTasks(context(run, crowd, hit));
        assertTrue(result.getErrorHitMessages().isEmpty());
        assertEquals(1, result.getEndpointTasks().size());
        return result.getEndpointTasks().get(0);
    }

    /**
     * The factory's driver for the marketplace driver id, cast so that its endpoint URLs can be
     * read.
     */
    private MarketplaceDriver driver() {
        return (MarketplaceDriver) clientFactory.<MarketplaceClient>getDriver(ClientFactory.MTURK_DRIVER_ID);
    }

    /**
     * Server account for the crowd's access key at the sandbox or the production endpoint URL.
     */
    private MarketplaceServer.Account account(Crowd crowd, boolean sandbox) {
        return MarketplaceServer.at(driver().getEndpointUrl(sandbox))
                .account(crowd.getLicense().getEndpointConfig().getAccessKey());
    }

    /** A worker takes the task and submits a colour for the record, with the known colour of the record. */
    private static String submit(MarketplaceServer.Account account, EndpointTask task, String workerId, String colour) {
        String assignmentId = account.acceptHit(task.getNativeId(), workerId).getAssignmentId();
        Map<String, String> answers = new LinkedHashMap<>();
        answers.put("7_color_toCheck", colour);
        answers.put("gold_7_color_toCheck", "Red");
        account.submitAssignment(assignmentId, answers);
        return assignmentId;
    }

    /**
     * Linear search for the named answer; a missing name fails the test with an AssertionError
     * naming both the answer and the assignment.
     */
    private static AwsHitAssignmentAnswer answer(AwsHitAssignment assignment, String name) {
        for (AwsHitAssignmentAnswer answer : assignment.getAwsHitAssignmentAnswers()) {
            if (name.equals(answer.getFormInputName())) {
                return answer;
            }
        }
        throw new AssertionError("no answer " + name + " in assignment " + assignment.getAssignmentId());
    }

    /**
     * One-entry map of assignment id to feedback text, the shape that approve and reject take.
     */
    private static Map<String, String> feedback(String assignmentId, String text) {
        return Collections.singletonMap(assignmentId, text);
    }
}
