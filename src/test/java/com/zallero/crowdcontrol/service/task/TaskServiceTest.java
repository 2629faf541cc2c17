package com.zallero.crowdcontrol.service.task;

import com.zallero.RequesterApplication;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

import com.dorsadex.service.hit.IHitSubmissionDataItemService;
import com.google.common.collect.Lists;
import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.ChainVersion;
import com.zallero.requester.model.FileEntity;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.TaskDisplayPriority;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.enums.FileDataType;
import com.zallero.requester.model.usecase.WorkSetting;
import com.zallero.requester.service.file.dto.ExtendedFileData;
import com.zallero.requester.service.mes.IWorkforceService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.run.ITaskDisplayPriorityService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.service.template.ITemplateService;
import com.zallero.requester.service.test.ITestService;
import com.zallero.requester.service.usecase.IWorkSettingService;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class TaskServiceTest {

    @Autowired
    private ITaskService taskService;
    @Autowired
    private ITestService testService;
    @Autowired
    private IRunService runService;
    @Autowired
    private IHitSubmissionDataItemService dataItemService;
    @Autowired
    private IHitService hitService;
    @Autowired
    private IWorkforceService workforceService;
    @Autowired
    private ITemplateService templateService;
    @Autowired
    private IWorkSettingService workSettingService;
    @Autowired
    private ITaskDisplayPriorityService priorityService;

    @Test
    public void uploadedSemicolonLatin1FileIsTheRunsDataAndSplitsIntoHits() throws Exception {
        Run run = createDraftTask("Fruit colours " + UUID.randomUUID());
        String csv = "fruit;colour\napple;red\nbanana;yellow\ncherry;dark red\nlemon;jaune citron\nplum;violet foncé\n";
        upload(run, csv, StandardCharsets.ISO_8859_1);

        Run stored = runService.getByUUID(run.getUuid(), "files");
        assertEquals(1, stored.getFiles().size());
        FileEntity file = stored.getFiles().iterator().next();
        assertEquals(FileDataType.MAIN_DATA, file.getFileDataType());
        assertEquals(Integer.valueOf(5), taskService.getRecordsCount(stored, FileDataType.MAIN_DATA));
        ExtendedFileData data = taskService.loadData(run.getId(), FileDataType.MAIN_DATA, false);
        assertArrayEquals(new String[] {"fruit", "colour"}, data.getHeaders());
        assertEquals(5, data.getRowCount());

        List<HitSubmissionDataItem> items = dataItemService.getHitSubmissionDataItemFromFile(file.getId());
        List<String> colours = new ArrayList<>();
        items.forEach(item -> {
            item.setRunId(run.getId());
            colours.add(item.getValuesAsMap().get("colour"));
        });
        assertTrue(colours.toString(), colours.contains("violet foncé"));
        Run uploaded = runService.getByIdEager(run.getId(), "mixStrategy", "question");
        List<AwsHit> hits = hitService.createHitsForRun(Lists.partition(items, uploaded.getBlockSize()), uploaded);
        assertEquals(3, hits.size());
    }

    private void upload(Run run, String csv, Charset charset) throws Exception {
        testService.uploadData(new ByteArrayInputStream(csv.getBytes(charset)), run.getUuid(), "main_data",
                Files.createTempDirectory("upload").toString());
    }

    private Run createDraftTask(String title) {
        if (priorityService.getNormal() == null) {
            TaskDisplayPriority normal = new TaskDisplayPriority();
            normal.setName("Normal");
            normal.setValue((byte) 0);
            priorityService.save(normal);
        }
        String suffix = UUID.randomUUID().toString();
        Workforce workforce = new Workforce();
        workforce.setName("Fruit crowd " + suffix);
        workforce = workforceService.save(workforce);
        Template form = new Template();
        form.setName("Fruit form " + suffix);
        form.setContent("<html><body><h1>Fruit</h1><input name=\"colour\"/></body></html>");
        form.setVersion(new ChainVersion());
        form = templateService.save(form);
        WorkSetting useCase = new WorkSetting();
        useCase.setName("Fruit use case " + suffix);
        useCase.setPublicId("fruit-" + suffix);
        useCase.setEnabled(true);
        useCase.setTemplate(form);
        useCase.setVersion(new ChainVersion());
        useCase = workSettingService.save(useCase);

        return testService.createTask(title, "Pick the colour", "fruit", 2, 0.05, workforce.getUuid(), true, 3,
                false, null, null, useCase.getPublicId());
    }
}
