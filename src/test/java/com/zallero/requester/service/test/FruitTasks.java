package com.zallero.requester.service.test;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.requester.model.ChainVersion;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.usecase.WorkCategory;
import com.zallero.requester.model.usecase.WorkSetting;
import com.zallero.requester.service.mes.IWorkforceService;
import com.zallero.requester.service.template.ITemplateService;
import com.zallero.requester.service.usecase.IWorkSettingService;

/**
 * Makes, as a requester does, the fruit-sorting use case and draft tasks that the tests of the jobs start from.
 */
@Component
public class FruitTasks {

    public static final String FORM = "<html><body><h1>Fruit</h1><input name=\"colour\"/></body></html>";

    @Autowired
    private ITestService testService;
    @Autowired
    private IWorkforceService workforceService;
    @Autowired
    private ITemplateService templateService;
    @Autowired
    private IWorkSettingService workSettingService;

    /** An enabled use case whose task template has the given content (and a uuid, as a user gives it). */
    public WorkSetting useCase(String formContent, WorkCategory category) {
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
        workforce = workforceService.save(workforce);
        return testService.createTask(title, "Pick the colour", "fruit", blockSize, 0.05, workforce.getUuid(), true,
                maxAssignments, false, null, null, useCase(formContent, null).getPublicId());
    }
}
