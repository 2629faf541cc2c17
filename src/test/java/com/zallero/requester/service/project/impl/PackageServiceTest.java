package com.zallero.requester.service.project.impl;

import com.zallero.RequesterApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorsadex.service.migration.packages.IPackageFileService;
import com.zallero.dorsadex.repository.run.IRunRepository;
import com.zallero.dorsadex.repository.usecase.IMachineConfigRepository;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.ChainVersion;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.project.Project;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.project.IPackageService;
import com.zallero.requester.service.project.PackageMetaInfoKey;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class PackageServiceTest {

    @Autowired
    private IPackageFileService packageFileService;

    @Autowired
    private IPackageService packageService;

    @Autowired
    private ICampaignService campaignService;

    @Autowired
    private IRunRepository runRepository;

    @Autowired
    private IMachineConfigRepository machineConfigRepository;

    @Test
    public void projectOfARunIsExportedToAPackageAndReadBack() throws Exception {
        String tag = UUID.randomUUID().toString();
        MachineConfig config = new MachineConfig();
        config.setName("package-" + tag);
        config.setUuid(UUID.randomUUID().toString());
        config.setInclusionCode("package-" + tag);
        config.setContent("<config></config>");
        config.setVersion(new ChainVersion());
        config = machineConfigRepository.create(config);
        Campaign campaign = new Campaign();
        campaign.setTitle("package-" + tag);
        campaign.setExecutingType(ExecutingTypeEnum.MACHINE);
        campaign.setMachineConfig(config);
        campaign.setVersion(new ChainVersion());
        campaign = campaignService.save(campaign);
        Run run = new Run();
        run.setTitle(campaign.getTitle());
        run.setUuid(UUID.randomUUID().toString());
        run.setCampaign(campaign);
        run.setDescription(new RunDescription());
        run = runRepository.create(run);

        Project project = packageService.createProjectFromRun(run.getUuid(), campaign.getId()).getProject();
        assertTrue(project.getName().startsWith(campaign.getTitle() + " "));
        byte[] zip = packageFileService.exportProjectToZip(project,
                Collections.singletonMap(run.getId(), campaign.getId()), null).getOutStream().toByteArray();

        Project read = packageService.readProjectFromArchiveContent(zip).getProject();
        assertEquals(project.getName(), read.getName());
        assertEquals(1, read.getBusinessProcesses().size());
        Run packagedRun = read.getBusinessProcesses().get(0);
        assertEquals(run.getUuid(), packagedRun.getUuid());
        assertEquals(campaign.getUuid(), packagedRun.getCampaign().getUuid());
        assertEquals(config.getInclusionCode(), packagedRun.getCampaign().getMachineConfig().getInclusionCode());

        File file = File.createTempFile("package", ".zip");
        try {
            Files.write(file.toPath(), zip);
            Map<PackageMetaInfoKey, String> metaInfo = packageService.readMetaInfoFromArchive(file);
            assertEquals(project.getName(), metaInfo.get(PackageMetaInfoKey.NAME));
        } finally {
            file.delete();
        }
    }
}
