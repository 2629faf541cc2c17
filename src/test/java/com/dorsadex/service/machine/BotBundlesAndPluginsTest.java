/*
 * Integration test that starts the whole application, publishes bot config bundles and compiled
 * plugin jars as jar files in a local repository directory, then runs the import step, the plugin
 * sync jobs and the bot execution services over them. Each test writes its files first and only
 * then triggers the import or sync, because those services read what is on disk at call time. Each
 * test checks the stored configs, campaigns, plugin bundles, hits and run counters through the
 * services. The repository directory persists between tests and runs, so every name carries the
 * random suffix. Bot work runs asynchronously, so the tests poll with short sleeps before they
 * assert.
 */
package com.dorsadex.service.machine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;
import org.webharvest.definition.DefinitionResolver;
import org.webharvest.runtime.processors.WebHarvestPlugin;

import com.dorsadex.service.analytics.IBotRecordExecutionAttemptService;
import com.dorsadex.service.machine.bundle.impl.MachineConfigBundleService;
import com.dorsadex.service.machine.data.BotRecordExecutionContextCreationService;
import com.dorsadex.service.machine.data.BotTaskExecutionData;
import com.dorsadex.service.run.IUpdateRunStatusService;
import com.dorsadex.service.startup.step.impl.MachineConfigBundleImportStep;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.zallero.RequesterApplication;
import com.zallero.dorsadex.model.product.ProductLicenseContext;
import com.zallero.dorsadex.model.product.ProductLicenseContextHolder;
import com.zallero.dorsadex.model.product.ProductLicenseType;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.objective.IMachineCampaignResultProcessor;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.AwsHitQuestion;
import com.zallero.crowdcontrol.webharvest.policy.RecordExecutionManager;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.ChainVersion;
import com.zallero.requester.model.MachineCampaignSource;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.PluginBundle;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.enums.RunTypeEnum;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.plugin.IPluginBundleService;
import com.zallero.requester.service.plugin.IPluginService;
import com.zallero.requester.service.plugin.impl.PluginSyncService;
import com.zallero.requester.service.plugin.impl.SynchronizePluginsJob;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IAwsHitQuestionService;
import com.zallero.requester.service.task.IHitDataItemService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.service.task.ITaskAssignmentAnswerService;
import com.zallero.requester.service.task.ITaskAssignmentService;
import com.zallero.requester.service.test.FruitTasks;
import com.zallero.requester.service.usecase.IMachineConfigService;
import com.zallero.requester.service.usecase.IMachineSourceService;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class BotBundlesAndPluginsTest {

    /**
     * Root of the tree that writeBundle and writePlugin lay out as repository/group
     * path/artifact/version/jar; when the property is unset it falls back to a folder under
     * java.io.tmpdir.
     */
    @Value("${nexus.standin.dir:${java.io.tmpdir}/nexus-standin}")
    private String nexusDir;
    /**
     * Folder that plugin jars are placed in after sync; the update test checks which versioned jar
     * is present there.
     */
    @Value("${webharvest.plugins.dir}")
    private String pluginsDir;

    @Autowired
    private FruitTasks fruitTasks;
    @Autowired
    private MachineConfigBundleImportStep bundleImportStep;
    @Autowired
    private MachineConfigBundleService machineConfigBundleService;
    @Autowired
    private IMachineConfigService machineConfigService;
    @Autowired
    private ICampaignService campaignService;
    @Autowired
    private SynchronizePluginsJob synchronizePluginsJob;
    @Autowired
    private PluginSyncService pluginSyncService;
    @Autowired
    private IPluginBundleService pluginBundleService;
    @Autowired
    private IPluginService pluginService;
    @Autowired
    private IHitService hitService;
    @Autowired
    private IRunService runService;
    @Autowired
    private IUpdateRunStatusService updateRunStatusService;
    @Autowired
    private CreateMachineHitsService createMachineHitsService;
    @Autowired
    private IBotRecordExecutionAttemptService attemptService;
    @Autowired
    private IMachineCampaignResultProcessor machineCampaignResultProcessor;
    @Autowired
    private IHitDataItemService dataItemService;
    @Autowired
    private ITaskAssignmentService assignmentService;
    @Autowired
    private ITaskAssignmentAnswerService answerService;
    @Autowired
    private IAwsHitQuestionService questionService;
    @Autowired
    private BotRecordExecutionContextCreationService contextCreationService;
    @Autowired
    private BotRecordExecutionService recordExecutionService;
    @Autowired
    private BotRecordExecutionMonitor executionMonitor;
    @Autowired
    private RecordExecutionManager executionManager;
    @Autowired
    private IMachineSourceService machineSourceService;

    /**
     * The letter x plus the first 8 hex digits of a random UUID, e.g. "x1a2b3c4d". JUnit builds a
     * new instance for every test method, so each test gets its own artifact, plugin and source
     * names, and files left in the shared directory by earlier runs do not collide.
     */
    private final String suffix = "x" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    @Before
    public void ensureAccount() {
        fruitTasks.ensureAccount();
    }

    @Test
    public void importsBundleRegistersPluginAndTakesMachineRecordsThroughTheBots() throws Exception {
        // With suffix "x1a2b3c4d" the coordinates are "com.acme:bots-x1a2b3c4d:1.0"; configs are
        // later looked up by these plus type and name taken from the jar path, e.g.
        // ":main:search".
        String artifactId = "bots-" + suffix;
        String gav = "com.acme:" + artifactId + ":1.0";
        writeBundle("releases", artifactId, "1.0", "acme");
        // the included config of this bundle does not parse
        writeBundle("releases", "broken-" + suffix, "1.0", "<broken");
        // One plugin name is passed, so the returned list holds a single class name.
        String pluginClassName = writePlugin("greeting-" + suffix, "1.0", false, "greet-" + suffix).get(0);

        // Both calls must follow the writes above; the import reads the releases tree and the sync
        // reads the plugins tree.
        bundleImportStep.execute();
        synchronizePluginsJob.synchronizePlugins();

        // Expected names join the pom name "Acme bots <artifactId>", the version and the config
        // file name in parentheses.
        String mainName = "Acme bots " + artifactId + " v1.0 (search)";
        MachineConfig main = machineConfigService.getByNameAndGavc(mainName, gav + ":main:search");
        // The short include code "common" written in search.xml is expected to be stored as the
        // full coordinates of the include config.
        assertTrue(main.getContent().contains("code=\"" + gav + ":include:common\""));
        assertTrue(main.getVersion().isLastInChain());
        assertNotNull(machineConfigService.getByNameAndGavc("Acme bots " + artifactId + " v1.0 (common)", gav + ":include:common"));
        List<Campaign> campaigns = campaignService.findByName(mainName);
        assertEquals(1, campaigns.size());
        assertEquals(ExecutingTypeEnum.MACHINE, campaigns.get(0).getExecutingType());

        PluginBundle bundle = pluginBundleService.getByProperty("name", "greeting-" + suffix);
        assertNull(bundle.getError());
        assertEquals("1.0", bundle.getVersion());
        assertEquals(pluginClassName + ".class", pluginService.getByProperty("name", "greet-" + suffix).getClazz());
        // Passing false loads the class without running its static initialisers, through the
        // loader that holds WebHarvestPlugin, and then asks the resolver whether that class is
        // registered.
        assertTrue(DefinitionResolver.isPluginRegistered(Class.forName(pluginClassName, false, WebHarvestPlugin.class.getClassLoader())));

        // Two runs are created: one with two records from the working bundle and one with a single
        // record from the bundle whose include does not parse.
        Run run = createRunWaitingForBots(campaigns.get(0), "apples", "pears");
        Run broken = createRunWaitingForBots(campaignService.findByName("Acme bots broken-" + suffix + " v1.0 (search)").get(0), "plums");
        // The license context is set only around the asynchronous processing and cleared in
        // finally, so a failure does not leave it set for later tests.
        ProductLicenseContextHolder.setContext(new ProductLicenseContext(EnumSet.of(ProductLicenseType.EXPRESS_PRO)));
        try {
            createMachineHitsService.processCreateMachineHits();
            // Polls at most 100 times at 100 ms, about 10 seconds, until every hit of the good run
            // is DONE and every hit of the broken run has at least one attempt; the asserts below
            // run even if the wait times out.
            for (int i = 0; i < 100 && !(allRecordsDone(run) && allRecordAttemptsRegistered(broken)); i++) {
                Thread.sleep(100);
            }
        } finally {
            ProductLicenseContextHolder.setContext(null);
        }

        // the bots pass each record's values through as its answers
        List<AwsHit> hits = hitService.getByRunId(run.getId());
        // createRunWaitingForBots makes one hit per query, so two queries give two hits.
        assertEquals(2, hits.size());
        Set<String> answers = new HashSet<>();
        Set<String> workers = new HashSet<>();
        for (AwsHit hit : hits) {
            assertEquals(AwsHitProcessingStatusEnum.DONE, hit.getProcessingStatus());
            Long item = dataItemService.getIdsByHitId(hit.getId()).get(0);
            List<AwsHitAssignment> assignments = assignmentService.getByHitId(hit.getId());
            assertEquals(1, assignments.size());
            assertEquals(AwsHitAssignmentProcessingStatus.APPROVED, assignments.get(0).getStatus());
            AwsHitAssignmentAnswer answer = answerService.getByAssignmentId(assignments.get(0).getAssignmentId()).get(0);
            // The answer's input name is the data item id plus "_query", e.g. item 42 gives
            // "42_query", the key of the record's map.
            assertEquals(item + "_query", answer.getFormInputName());
            AwsHitQuestion question = questionService.findByItemId(item).get(0);
            assertEquals(answer.getFormInputValue(), question.getQuestionItem("query").getAnswerItem(0).getFormInputValue());
            answers.add(answer.getFormInputValue());
            workers.add(assignments.get(0).getWorkerNativeId());
        }
        // Comparing sets ignores the order in which the hits came back.
        assertEquals(ImmutableSet.of("apples", "pears"), answers);
        // The result processor is called directly and the run is reloaded afterwards so the
        // asserts see the stored status and counters.
        machineCampaignResultProcessor.process(run.getId());
        Run completed = runService.getById(run.getId());
        assertEquals(RunStatusEnum.COMPLETED, completed.getStatus());
        // the completion keeps the counters it refreshed: done hits, hits and workers
        assertEquals(2, completed.getCompetedSubmissions());
        assertEquals(2, completed.getSubmissionSize());
        assertEquals(Long.valueOf(workers.size()), completed.getWorkerCount());

        // The broken run's hit stays SUBMITTED and its first recorded attempt is marked failed.
        AwsHit failed = hitService.getByRunId(broken.getId()).get(0);
        assertEquals(AwsHitProcessingStatusEnum.SUBMITTED, failed.getProcessingStatus());
        assertTrue(attemptService.loadAttemptsByHitId(failed.getId()).get(0).isFailed());

        // a record of a hit that is done already is refused, ends and leaves the running records
        BotTaskExecutionData taskData = contextCreationService.prepareInitialContextWithoutData(run.getId());
        BotRecordExecutionContext again = new BotRecordExecutionContext(taskData.getRunDto(), taskData.getCredentials(),
                hits.get(0).getId(), hits.get(0).getUuid());
        again.setCurrentStepDto(taskData.getCurrentStepDto());
        again.setCurrentStepId(taskData.getStepId());
        ProductLicenseContextHolder.setContext(new ProductLicenseContext(EnumSet.of(ProductLicenseType.EXPRESS_PRO)));
        try {
            recordExecutionService.submitNewRecordToExecutor(again);
            // Waits at most 50 times 100 ms, about 5 seconds, for the execution to set an end
            // date.
            for (int i = 0; i < 50 && again.getEndDate() == null; i++) {
                Thread.sleep(100);
            }
        } finally {
            ProductLicenseContextHolder.setContext(null);
        }
        assertEquals(BotRecordExecutionStatus.FAILED, again.getExecutionStatus());
        assertNotNull(again.getEndDate());
        // Waits again, up to about 5 seconds, until the monitor stops reporting the run as
        // running.
        for (int i = 0; i < 50 && executionMonitor.isTaskRunning(run.getId()); i++) {
            Thread.sleep(100);
        }
        assertFalse(executionMonitor.isTaskRunning(run.getId()));
    }

    @Test
    public void sourceWithoutAvailabilityFollowsTheAvailabilityItIsUpdatedTo() {
        // The source is saved with no availability, and canExecute is expected to be true for it.
        MachineCampaignSource source = new MachineCampaignSource();
        source.setName("source-" + suffix);
        source.setVersion(new ChainVersion());
        source.setTimeZone("UTC");
        source.setTps(0);
        source = machineSourceService.save(source);
        assertTrue(executionManager.canExecute(source.getId()));

        // The id is set on the clone as well, so the update names the same stored source.
        MachineCampaignSource updated = source.clone();
        updated.setId(source.getId());
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); % 7 + 1 gives the next day and wraps,
        // e.g. Tuesday 3 gives 4 and Saturday 7 gives 1. With an availability of hours 0-23 of
        // only the next day in UTC, canExecute is expected to be false today.
        int tomorrow = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_WEEK) % 7 + 1;
        updated.setAvailability("0-23|" + tomorrow + "|UTC");
        executionManager.updateSourceExecution(source, updated);
        assertFalse(executionManager.canExecute(source.getId()));
    }

    @Test
    public void snapshotBundleIsImportedAgainInPlaceAndReleaseBundleOnlyOnce() throws Exception {
        String snapshotId = "snap-" + suffix;
        String releaseId = "rel-" + suffix;
        // Each coordinate is written with "first", imported, overwritten at the same path with
        // "second" and imported again; only the snapshot is expected to pick up the second
        // content.
        writeBundle("snapshots", snapshotId, "1.0-SNAPSHOT", "first");
        writeBundle("releases", releaseId, "1.0", "first");
        machineConfigBundleService.startImportMachineConfigBundleBySchedule();
        writeBundle("snapshots", snapshotId, "1.0-SNAPSHOT", "second");
        writeBundle("releases", releaseId, "1.0", "second");
        machineConfigBundleService.startImportMachineConfigBundleBySchedule();

        String snapshotName = "Acme bots " + snapshotId + " v1.0-SNAPSHOT (common)";
        MachineConfig snapshot = machineConfigService.getByNameAndGavc(snapshotName,
                "com.acme:" + snapshotId + ":1.0-SNAPSHOT:include:common");
        assertTrue(snapshot.getContent().contains("second"));
        // Importing the snapshot twice is expected to leave one campaign, not a second copy.
        assertEquals(1, campaignService.findByName("Acme bots " + snapshotId + " v1.0-SNAPSHOT (search)").size());
        MachineConfig release = machineConfigService.getByNameAndGavc("Acme bots " + releaseId + " v1.0 (common)",
                "com.acme:" + releaseId + ":1.0:include:common");
        assertTrue(release.getContent().contains("first"));
    }

    @Test
    public void storedPluginBundleIsUpdatedToItsLatestVersionAtStart() throws Exception {
        String artifactId = "update-" + suffix;
        // Version 1.0 has no extra class; the sync stores the bundle at this version.
        writePlugin(artifactId, "1.0", false, "hello-" + suffix, "bye-" + suffix);
        synchronizePluginsJob.synchronizePlugins();
        // the new version keeps the plugin names and also holds a class without getName
        List<String> newClasses = writePlugin(artifactId, "1.1", true, "hello-" + suffix, "bye-" + suffix);

        // The second sync is expected only to note 1.1 as the latest version while the stored
        // version stays 1.0.
        synchronizePluginsJob.synchronizePlugins();
        PluginBundle known = pluginBundleService.getByProperty("name", artifactId);
        assertEquals("1.0", known.getVersion());
        assertEquals("1.1", known.getLatestVersion());

        // The update to the latest version happens here, at start-up initialisation, and not in
        // the sync job.
        pluginSyncService.init();
        PluginBundle updated = pluginBundleService.getByProperty("name", artifactId);
        assertNull(updated.getError());
        assertEquals("1.1", updated.getVersion());
        assertTrue(updated.getResourceUri().endsWith("/1.1/" + artifactId + "-1.1.jar"));
        assertTrue(new File(pluginsDir, artifactId + "-1.1.jar").isFile());
        assertFalse(new File(pluginsDir, artifactId + "-1.0.jar").exists());
        // Version 1.1 classes sit in their own package, so matching class names proves the plugins
        // now point at the new jar.
        assertEquals(newClasses.get(0) + ".class", pluginService.getByProperty("name", "hello-" + suffix).getClazz());
        assertEquals(newClasses.get(1) + ".class", pluginService.getByProperty("name", "bye-" + suffix).getClazz());
        assertTrue(DefinitionResolver.isPluginRegistered(Class.forName(newClasses.get(1), false, WebHarvestPlugin.class.getClassLoader())));
    }

    /**
     * Creates a paused run with maximum processing count 1, adds one record per query and returns
     * the run once its hits have been restored.
     */
    private Run createRunWaitingForBots(Campaign campaign, String... queries) {
        RunDescription description = new RunDescription();
        description.setPaused(true);
        description.setMaximumProcessingCount(1);
        // Only the campaign, the description, the run type and the true flag are given; every
        // other argument is null.
        Run run = hitService.createTypedRun(campaign, null, description, null, null, RunTypeEnum.SIMPLE, true, null, null, null);
        List<HitSubmissionDataItem> items = new ArrayList<>();
        for (String query : queries) {
            HitSubmissionDataItem item = new HitSubmissionDataItem(ImmutableMap.of("query", query));
            item.setRunId(run.getId());
            items.add(item);
        }
        // Lists.partition splits the records into blocks of the run's block size, e.g. 2 records
        // with block size 1 give 2 blocks and with block size 2 or more give 1. Guava rejects a
        // block size of 0 or less with IllegalArgumentException.
        hitService.createHitsForRun(Lists.partition(items, run.getBlockSize()), run);
        // Called with a batch size of 100 and offset 0 until it returns false; the run is reloaded
        // before each call so every batch sees the current stored state.
        while (updateRunStatusService.restorePreviousHitsStatusBatch(runService.getById(run.getId()), 100, 0)) {
            // the records of the paused run wait for the bots again
        }
        return run;
    }

    private boolean allRecordsDone(Run run) {
        // allMatch is true on an empty list, so a run with no hits counts as done.
        return hitService.getByRunId(run.getId()).stream().allMatch(hit -> hit.getProcessingStatus() == AwsHitProcessingStatusEnum.DONE);
    }

    private boolean allRecordAttemptsRegistered(Run run) {
        // A hit passes once at least one attempt exists for it, whether that attempt failed or
        // not; this is also true when there are no hits.
        return hitService.getByRunId(run.getId()).stream().allMatch(hit -> !attemptService.loadAttemptsByHitId(hit.getId()).isEmpty());
    }

    /**
     * Writes repository/com/acme/<artifactId>/<version>/<artifactId>-<version>.jar, e.g.
     * releases/com/acme/bots-x1a2b3c4d/1.0/bots-x1a2b3c4d-1.0.jar. FileOutputStream truncates an
     * existing file, so writing the same coordinates again replaces the jar.
     */
    private void writeBundle(String repository, String artifactId, String version, String agent) throws Exception {
        File jar = new File(nexusDir, repository + "/com/acme/" + artifactId + "/" + version + "/" + artifactId + "-" + version + ".jar");
        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // The pom's groupId, artifactId, version and name are what the expected config names
            // and coordinates are built from.
            put(out, "META-INF/maven/com.acme/" + artifactId + "/pom.xml", "<project><modelVersion>4.0.0</modelVersion>"
                    + "<groupId>com.acme</groupId><artifactId>" + artifactId + "</artifactId><version>" + version + "</version>"
                    + "<name>Acme bots " + artifactId + "</name></project>");
            // search.xml lies under configs/main and includes common, while common.xml lies under
            // configs/include; the folder gives the config type in the coordinates.
            put(out, "configs/main/search.xml", "<config><include-config code=\"common\"/>"
                    + "<var-def name=\"result\"><http url=\"http://localhost/search\"/></var-def></config>");
            // The agent text is placed raw inside the XML, so passing "<broken" makes common.xml
            // fail to parse.
            put(out, "configs/include/common.xml", "<config><var-def name=\"agent\">" + agent + "</var-def></config>");
        }
    }

    /**
     * Publishes a plugin bundle with one plugin class per name, in a package named after the bundle version, and
     * returns the plugin class names; with texts, the jar also holds a class that has no getName.
     */
    private List<String> writePlugin(String artifactId, String version, boolean texts, String... pluginNames) throws Exception {
        // For artifact "update-x1" and version "1.1", "update-x1-1.1" becomes "update_x1_1.1" and
        // then "update_x1_1_1", giving package com.acme.update_x1_1_1. Each version therefore gets
        // its own package.
        String packageName = "com.acme." + (artifactId + "-" + version).replace('-', '_').replace('.', '_');
        Path sources = Files.createTempDirectory("plugin");
        List<String> simpleNames = new ArrayList<>();
        List<String> classes = new ArrayList<>();
        for (String pluginName : pluginNames) {
            // Classes are named by position: GreetPlugin0, GreetPlugin1 and so on.
            String simpleName = "GreetPlugin" + simpleNames.size();
            // Each source extends WebHarvestPlugin, and its getName returns the given plugin name.
            Files.write(sources.resolve(simpleName + ".java"), ("package " + packageName + "; public class " + simpleName
                    + " extends " + WebHarvestPlugin.class.getName() + " { public String getName() { return \"" + pluginName
                    + "\"; } }").getBytes(StandardCharsets.UTF_8));
            simpleNames.add(simpleName);
            classes.add(packageName + "." + simpleName);
        }
        if (texts) {
            Files.write(sources.resolve("Texts.java"), ("package " + packageName
                    + "; public class Texts { public static final String HELLO = \"hello\"; }").getBytes(StandardCharsets.UTF_8));
            simpleNames.add("Texts");
        }
        // The compiler classpath is the jar or folder that holds WebHarvestPlugin; -d writes the
        // class files into package folders inside the same temp folder as the sources.
        List<String> arguments = Lists.newArrayList("-cp",
                new File(WebHarvestPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
                "-d", sources.toString());
        simpleNames.forEach(simpleName -> arguments.add(sources.resolve(simpleName + ".java").toString()));
        // The null arguments make the compiler use the standard input and output streams, and 0
        // means success. getSystemJavaCompiler returns null when no compiler is present, so this
        // needs a JDK.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(new String[0])));
        // Plugin jars go to the plugins repository with the same group/artifact/version layout as
        // bundles.
        File jar = new File(nexusDir, "plugins/com/acme/" + artifactId + "/" + version + "/" + artifactId + "-" + version + ".jar");
        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (String simpleName : simpleNames) {
                // The entry path follows the package folders that -d created, so it serves both as
                // the jar entry name and the path of the compiled class.
                String entry = packageName.replace('.', '/') + "/" + simpleName + ".class";
                out.putNextEntry(new JarEntry(entry));
                out.write(Files.readAllBytes(sources.resolve(entry)));
                out.closeEntry();
            }
        }
        // Only the plugin classes are returned, in the order of the names given; Texts is left
        // out.
        return classes;
    }

    /**
     * Writes one text entry into the open jar as UTF-8 and closes the entry so the next one can
     * start.
     */
    private static void put(JarOutputStream out, String name, String content) throws Exception {
        out.putNextEntry(new JarEntry(name));
        out.write(content.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }
}
