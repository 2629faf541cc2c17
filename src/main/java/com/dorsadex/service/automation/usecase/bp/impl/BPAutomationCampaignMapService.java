/*
 * Scans the campaign map folder under the root folder for subfolders that hold a campaign file.
 * For each one found, it builds a campaign map through ICampaignStep. Every createCampaignMap call
 * rescans the disk into the patches field and then maps each found path into a context. All
 * contexts carry the caller's one properties map. Scanning stops descending at the first folder on
 * a branch that holds the campaign file. If the campaign map folder is absent, the result is an
 * empty list.
 */
package com.dorsadex.service.automation.usecase.bp.impl;

import com.zallero.requester.model.CampaignMap;
import com.dorsadex.service.automation.usecase.bp.IBPAutomationCampaignMapService;
import com.dorsadex.service.automation.usecase.bp.ICampaignStep;
import com.dorsadex.service.automation.usecase.file.UseCaseBPFilePath;
import com.dorsadex.service.automation.usecase.model.context.CampaignMapContext;
import com.dorsadex.service.automation.usecase.util.PathService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BPAutomationCampaignMapService implements IBPAutomationCampaignMapService {

    private static final Logger logger = LoggerFactory.getLogger(BPAutomationCampaignMapService.class);

    private final ICampaignStep iCampaignStep;
    private final PathService pathService;

    /**
     * Paths relative to the campaign map folder, rebuilt from scratch at the start of each
     * createCampaignMap call.
     */
    private List<String> patches;

    @Autowired
    public BPAutomationCampaignMapService(ICampaignStep iCampaignStep, PathService pathService) {
        this.iCampaignStep = iCampaignStep;
        this.pathService = pathService;
    }

    @Override
    public List<CampaignMap> createCampaignMap(Map<String, String> properties) {
        // Must run before the stream below, which reads the patches it fills.
        initPatches();
        return this.patches.stream()
                .map(patch -> {
                    // Each context gets the same properties instance, so values one step adds are
                    // visible to later steps and to the caller.
                    CampaignMapContext campaignMapContext = CampaignMapContext.newBuilder()
                            .path(patch)
                            .properties(properties)
                            .build();
                    return iCampaignStep.createStepCampaignMap(campaignMapContext);
                }).collect(Collectors.toList());
    }


    private void initPatches() {
        String rootFolderPath = pathService.getRootFolder();
        // Plain concatenation, so any separator between root and subfolder has to come from one of
        // the two strings.
        File rootCampaignMapFolder = new File(rootFolderPath + UseCaseBPFilePath.CAMPAIGN_MAP_PATH);
        this.patches = new ArrayList<>();
        if (rootCampaignMapFolder.exists()) {
            loadPatches(rootCampaignMapFolder, "");
            logger.info("BP automation campaign map patches: {}", String.join("; ", this.patches));
        } else {
            logger.info("Automation use case campaign_map folder not exist");
        }
    }

    private void loadPatches(File directory, String baseFolder) {
        // Only directories are visited; files at this level are ignored here and only matter
        // through the campaign file check.
        Arrays.stream(directory.listFiles())
                .filter(File::isDirectory)
                .forEach(file -> loadPatch(file, baseFolder));
    }

    // A folder holding a campaign file is a patch; otherwise search its subfolders
    private void loadPatch(File directory, String baseFolder) {
        // Example: a folder b inside a, holding the campaign file, is reached with baseFolder "a/"
        // on Unix and yields the patch "a/b".
        String path = baseFolder + directory.getName();
        if (isCampaignConfigurationFolder(directory)) {
            this.patches.add(path);
        } else {
            loadPatches(directory, path + File.separator);
        }
    }

    private boolean isCampaignConfigurationFolder(File file) {
        // Resolved against the absolute path, so a relative directory is found from the working
        // directory.
        return (new File(file.getAbsoluteFile(), UseCaseBPFilePath.CAMPAIGN)).exists();
    }
}
