package com.zallero.requester.service.test;

import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import com.zallero.account.model.Account;
import com.zallero.account.model.User;
import com.zallero.requester.model.enums.UserStatus;
import com.zallero.dorsadex.web.security.MturkUserDetailsService;
import com.zallero.requester.service.account.IAccountService;
import com.zallero.requester.service.account.IUserService;

import com.dorsadex.service.hit.AssignmentForHitProcessingJobService;
import com.zallero.appliance.servlet.IWorkerTaskAssigner;
import com.zallero.account.model.License;
import com.zallero.account.model.endpoint.MturkEndpointConfig;
import com.zallero.crowdcontrol.mturk.endpoint.IClientFactory;
import com.zallero.crowdcontrol.mturk.endpoint.impl.ClientFactory;
import com.zallero.crowdcontrol.mturk.endpoint.impl.MarketplaceClient;
import com.zallero.crowdcontrol.mturk.endpoint.impl.MarketplaceDriver;
import com.zallero.crowdcontrol.mturk.sandbox.MarketplaceServer;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.dorsadex.model.mes.WorkforceData;
import com.zallero.objective.impl.AmazonClientAdapter;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.ChainVersion;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.RuleTypeEnum;
import com.zallero.requester.model.usecase.WorkCategory;
import com.zallero.requester.model.usecase.WorkSetting;
import com.zallero.requester.service.account.ILicenseService;
import com.zallero.requester.service.mes.ICrowdService;
import com.zallero.requester.service.mes.IWorkforceService;
import com.zallero.requester.service.rule.IRuleService;
import com.zallero.requester.service.task.IHitDataItemService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.service.template.ITemplateService;
import com.zallero.requester.service.usecase.IWorkSettingService;

/**
 * Makes, as a requester does, the fruit-sorting use case and draft tasks that the tests of the jobs start from.
 */
@Component
public class FruitTasks {

    /**
     * The form has a single field, colour. answerOnMarketplace submits its answers under keys
     * built from this name.
     */
    public static final String FORM = "<html><body><h1>Fruit</h1><input name=\"colour\"/></body></html>";

    /** Deals the tasks out to the crowds of the workforce in turn. */
    private static final String EVENLY_DISTRIBUTION_RULE = "package com.zallero.objective.rules.distribution\n"
            + "import com.zallero.objective.model.DistributionRuleContext;\n"
            + "import com.zallero.requester.service.mes.impl.EvenlyStrategy;\n"
            + "global com.zallero.objective.IRuleContext source;\n"
            + "global org.slf4j.Logger log;\n"
            + "global java.util.Map params;\n"
            + "rule \"Evenly\"\n"
            + "    dialect \"mvel\"\n"
            + "when\n"
            + "    $ctx : DistributionRuleContext()\n"
            + "then\n"
            + "    $ctx.setDistribution(new EvenlyStrategy().getTaskDistribution($ctx.getDistributionContext()));\n"
            + "end\n";

    @Autowired
    private ITestService testService;
    @Autowired
    private IUserService userService;
    @Autowired
    private MturkUserDetailsService userDetailsService;
    @Autowired
    private IWorkforceService workforceService;
    @Autowired
    private ITemplateService templateService;
    @Autowired
    private IWorkSettingService workSettingService;
    @Autowired
    private ILicenseService licenseService;
    @Autowired
    private ICrowdService crowdService;
    @Autowired
    private IRuleService ruleService;
    @Autowired
    private IClientFactory clientFactory;
    @Autowired
    private IHitService hitService;
    @Autowired
    private IAccountService accountService;
    @Autowired
    private AmazonClientAdapter amazonClientAdapter;
    @Autowired
    private AssignmentForHitProcessingJobService assignmentProcessingJob;
    @Autowired
    private IWorkerTaskAssigner taskAssigner;
    @Autowired
    private IHitDataItemService dataItemService;

    /** The account the platform needs before a task or a bot is made, on a fresh database. */
    public void ensureAccount() {
        // An account is created only when none exists, so repeated calls and other tests share the
        // first one.
        if (accountService.findAll().isEmpty()) {
            Account account = new Account();
            account.setUuid(UUID.randomUUID().toString());
            accountService.save(account);
        }
    }

    /** An enabled use case whose task template has the given content (and a uuid, as a user gives it). */
    public WorkSetting useCase(String formContent, WorkCategory category) {
        // A random suffix keeps the template's name and uuid and the use case's name and public id
        // unique for each call.
        String suffix = UUID.randomUUID().toString();
        Template form = new Template();
        form.setName("Fruit form " + suffix);
        form.setUuid("fruit-form-" + suffix);
        form.setContent(formContent);
        form.setVersion(new ChainVersion());
        form = templateService.save(form);
        WorkSetting useCase = new WorkSetting();
        useCase.setName("Fruit use case " + suffix);
        useCase.setPublicId("fruit-" + suffix);
        useCase.setEnabled(true);
        useCase.setTemplate(form);
        useCase.setCategory(category);
        useCase.setVersion(new ChainVersion());
        return workSettingService.save(useCase);
    }

    /** A draft task of a new workforce, with the given form, records per hit and assignments per hit. */
    public Run draftTask(String title, String formContent, int blockSize, int maxAssignments) {
        Workforce workforce = new Workforce();
        workforce.setName("Fruit crowd " + UUID.randomUUID());
        // The new workforce has no crowds and no distribution rule, and the task gets no judging
        // rule.
        return draftTask(workforceService.save(workforce), null, title, formContent, blockSize, maxAssignments);
    }

    /**
     * A sandbox draft task of the workforce whose answers the rule of the given uuid (or none) judges, with the given
     * form, records per hit and assignments per hit.
     */
    public Run draftTask(Workforce workforce, String ruleUuid, String title, String formContent, int blockSize,
            int maxAssignments) {
        // Each task gets its own new use case with no category and refers to it by public id. The
        // fixed true is the sandbox choice named in the description above.
        return testService.createTask(title, "Pick the colour", "fruit", blockSize, 0.05, workforce.getUuid(), true,
                maxAssignments, false, null, ruleUuid, useCase(formContent, null).getPublicId());
    }

    /** Signs a new active user in, as the program's user details service loads a user. */
    public User signIn(String name) {
        User user = new User();
        // The suffix lets the same name be signed in more than once without a username clash.
        user.setUsername(name + "-" + UUID.randomUUID());
        user.setStatus(UserStatus.ACTIVE);
        user = userService.save(user);
        // Details come from the program's own service, so the session carries the authorities the
        // program grants. The token is built with null credentials.
        UserDetails details = userDetailsService.loadUserByUsername(user.getUsername());
        // The authentication stays in the current thread's security context until something clears
        // it.
        SecurityContextHolder.getContext()
                .setAuthentication(new UsernamePasswordAuthenticationToken(details, null, details.getAuthorities()));
        return user;
    }

    /** A crowd of a new active marketplace license. */
    public Crowd crowd() {
        String suffix = UUID.randomUUID().toString();
        MturkEndpointConfig config = new MturkEndpointConfig();
        // account() finds the marketplace account by this access key, so each crowd gets an
        // account of its own.
        config.setAccessKey("KEY-" + suffix);
        License license = new License();
        license.setUuid(suffix);
        license.setName("License " + suffix);
        license.setActiveInd(true);
        license.setValid(true);
        license.setEndpointConfig(config);
        license = licenseService.save(license);
        Crowd crowd = new Crowd();
        crowd.setName("Crowd " + suffix);
        crowd.setLicense(license);
        return crowdService.save(crowd);
    }

    /** A workforce of the crowds, in this order of priority, dealing the tasks out evenly. */
    public Workforce workforce(Crowd... crowds) {
        Workforce workforce = new Workforce();
        workforce.setName("Fruit pickers " + UUID.randomUUID());
        // rule() gives every call a fresh name and uuid, so each workforce has its own copy of the
        // rule.
        workforce.setDistributionRule(rule("Evenly", EVENLY_DISTRIBUTION_RULE));
        for (int i = 0; i < crowds.length; i++) {
            WorkforceData data = new WorkforceData();
            data.setWorkforce(workforce);
            data.setCrowd(crowds[i]);
            // Priorities start at 1 and follow the argument order, so the first crowd has the
            // highest priority.
            data.setPriority(i + 1);
            workforce.getData().add(data);
        }
        return workforceService.save(workforce);
    }

    public BusinessRule rule(String name, String content) {
        BusinessRule rule = new BusinessRule();
        rule.setName(name + " " + UUID.randomUUID());
        rule.setUuid(UUID.randomUUID().toString());
        rule.setRuleType(RuleTypeEnum.DROOLS);
        rule.setContent(content);
        return ruleService.save(rule);
    }

    /** The account of the crowd's license on the marketplace stand-in. */
    public MarketplaceServer.Account account(Crowd crowd, boolean sandbox) {
        // The driver registered under MTURK_DRIVER_ID is expected to be a MarketplaceDriver. Any
        // other type makes this cast fail.
        MarketplaceDriver driver = (MarketplaceDriver) clientFactory.<MarketplaceClient>getDriver(ClientFactory.MTURK_DRIVER_ID);
        return MarketplaceServer.at(driver.getEndpointUrl(sandbox)).account(crowd.getLicense().getEndpointConfig().getAccessKey());
    }

    /**
     * The run's hits go to the crowd's marketplace, where the worker takes each of them and submits the colour for
     * its record; the jobs take the answers in and review the hits. Gives the number of hits the worker took.
     */
    public int answerOnMarketplace(Run run, Crowd crowd, String worker, String colour) throws InterruptedException {
        // The hits must reach the marketplace, and be SUBMITTED, before the worker can find and
        // accept them.
        amazonClientAdapter.processCreateHITs();
        awaitHits(run, AwsHitProcessingStatusEnum.SUBMITTED);
        MarketplaceServer.Account account = account(crowd, true);
        // At most 10 hits are fetched. A run with more would leave some unanswered, and the wait
        // for DONE below would fail.
        List<MarketplaceServer.Hit> tasks = account.searchHits(10);
        for (MarketplaceServer.Hit task : tasks) {
            String assignmentId = account.acceptHit(task.getHitId(), worker).getAssignmentId();
            AwsHit hit = taskAssigner.assignTask(task.getRequesterAnnotation(), task.getHitId(), worker, assignmentId);
            // the task page names each field by the record it answers
            Long record = dataItemService.getIdsByHitId(hit.getId()).get(0);
            account.submitAssignment(assignmentId, Collections.singletonMap(record + "_colour_toCheck", colour));
        }
        // The order matters: reviewable hits are fetched first, then their assignments are
        // processed, and only then are the hits reviewed.
        amazonClientAdapter.processGetSandboxReviewableEndpointTasks();
        assignmentProcessingJob.processAssignments();
        amazonClientAdapter.processReviewableHIT();
        awaitHits(run, AwsHitProcessingStatusEnum.DONE);
        // This counts the hits fetched from the marketplace, not the run's stored hits.
        return tasks.size();
    }

    /** The hits of the run, once all of them have the status (waiting at most 30 seconds). */
    public List<AwsHit> awaitHits(Run run, AwsHitProcessingStatusEnum status) throws InterruptedException {
        // Polling every 200 ms until this deadline gives at most about 150 reads.
        long end = System.currentTimeMillis() + 30000L;
        List<AwsHit> hits = hitService.getByRunId(run.getId());
        while (!allIn(hits, status) && System.currentTimeMillis() < end) {
            Thread.sleep(200L);
            hits = hitService.getByRunId(run.getId());
        }
        // After a timeout the assertion fails with the run's uuid and the status it waited for.
        assertTrue("hits of run " + run.getUuid() + " not " + status, allIn(hits, status));
        return hits;
    }

    private static boolean allIn(List<AwsHit> hits, AwsHitProcessingStatusEnum status) {
        for (AwsHit hit : hits) {
            if (hit.getProcessingStatus() != status) {
                return false;
            }
        }
        // An empty list does not count as done. The wait therefore continues until hits exist, and
        // a run that never gets any hits times out.
        return !hits.isEmpty();
    }
}
