/*
 * Builds machine configurations and machine work settings from files through two generic
 * converters, one per DTO type. createMachineConfig stamps the config with the current account's
 * UUID and may replace its answers with ones loaded from a separate answers folder, without saving
 * it. createMachineWorkSetting attaches caller-supplied answers, template and category and saves
 * the result, but falls back to a stored blank BASIC setting when the file is absent. Both return
 * null after logging an error when the DTO cannot be produced.
 */
package com.dorsadex.service.automation.usecase.flow;

import com.zallero.requester.model.Answer;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.enums.MachineWorkSettingType;
import com.zallero.requester.model.usecase.MachineWorkSetting;
import com.zallero.requester.model.usecase.WorkCategory;
import com.zallero.requester.model.usecase.WorkSettingContentType;
import com.zallero.requester.service.account.impl.AccountService;
import com.zallero.requester.service.usecase.impl.MachineConfigService;
import com.zallero.dorsadex.repository.usecase.impl.MachineWorkSettingRepository;
import com.dorsadex.service.automation.usecase.answer.AnswersFromFolderService;
import com.dorsadex.service.automation.usecase.converter.GenericGenerateService;
import com.dorsadex.service.automation.usecase.converter.IGenericGenerateService;
import com.dorsadex.service.automation.usecase.model.MachineConfigDTO;
import com.dorsadex.service.automation.usecase.model.MachineWorkSettingDTO;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MachineConfigFlowService {
    private static final Logger logger = LoggerFactory.getLogger(MachineConfigFlowService.class);

    private final IGenericGenerateService<MachineConfigDTO, MachineConfig> machineConfigGenerateService;
    private final IGenericGenerateService<MachineWorkSettingDTO, MachineWorkSetting> machineWorkSettingGenerateService;
    private final AnswersFromFolderService answersFromFolderService;
    private final MachineConfigService machineConfigService;
    private final MachineWorkSettingRepository machineWorkSettingRepository;
    private final AccountService accountService;

    @Autowired
    public MachineConfigFlowService(AnswersFromFolderService answersFromFolderService,
                                    MachineConfigService machineConfigService,
                                    MachineWorkSettingRepository machineWorkSettingRepository,
                                    AccountService accountService) {
        // Each converter is bound to its DTO class when this service is built; they are plain
        // instances, not Spring beans.
        this.machineConfigGenerateService = new GenericGenerateService<>(MachineConfigDTO.class);
        this.machineWorkSettingGenerateService = new GenericGenerateService<>(MachineWorkSettingDTO.class);

        this.machineConfigService = machineConfigService;
        this.machineWorkSettingRepository = machineWorkSettingRepository;

        this.accountService = accountService;
        this.answersFromFolderService = answersFromFolderService;
    }

    /**
     * path points at the config description and answerPath at the answers folder; answerPath is
     * read only when the DTO lists answers.
     */
    public MachineConfig createMachineConfig(Path path, Path answerPath) {
        MachineConfigDTO machineConfigDTO = machineConfigGenerateService.processDTOObject(path);
        MachineConfig machineConfig;
        if (machineConfigDTO != null) {
            machineConfig = machineConfigGenerateService.processObject(machineConfigDTO);
            // The UUID comes from whatever account the account service reports at call time, so
            // the config is tied to the current account.
            String accountUUID = accountService.getAccount().getUuid();
            machineConfig.setAccountUUID(accountUUID);
            // The DTO's answers serve only as a switch: when present, the answers read from
            // answerPath replace whatever the conversion mapped.
            if (machineConfigDTO.getAnswers() != null) {
                machineConfig.setAnswers(answersFromFolderService.getAnswer(answerPath));
            }
        } else {
            logger.error("MachineConfig cannot be created");
            machineConfig = null;
        }
        return machineConfig;
    }

    public MachineWorkSetting createMachineWorkSetting(Path path, List<Answer> answers, Template template, WorkCategory workCategory) {
        MachineWorkSetting machineWorkSetting;
        // A missing file is not an error: the shared blank setting is returned as stored, without
        // the given answers, template or category, and may itself be null.
        if (!Files.exists(path)) {
            return getBlankMachineWorkSetting();
        }
        MachineWorkSettingDTO machineWorkSettingDTO = machineWorkSettingGenerateService.processDTOObject(path);
        if (machineWorkSettingDTO != null) {
            machineWorkSetting = machineWorkSettingGenerateService.processObject(machineWorkSettingDTO);
            machineWorkSetting.setAnswers(answers);
            machineWorkSetting.setTemplate(template);
            machineWorkSetting.setCategory(workCategory);
            // Unlike createMachineConfig, this path saves the entity before returning it.
            machineWorkSettingRepository.saveOrUpdate(machineWorkSetting);
        } else {
            logger.error("MachineWorkSetting cannot be created");
            machineWorkSetting = null;
        }
        return machineWorkSetting;
    }

    private MachineWorkSetting getBlankMachineWorkSetting() {
        Map<String, Object> properties = new HashMap<>();
        properties.put("contentType", WorkSettingContentType.BLANK);
        properties.put("machineWorkSettingType", MachineWorkSettingType.BASIC);
        // Both properties must match; if several settings match, the first one the repository
        // returns is used, so its ordering decides which one callers get.
        List<MachineWorkSetting> machineWorkSettings = machineWorkSettingRepository.findByProperties(properties);
        if (!machineWorkSettings.isEmpty()) {
            return machineWorkSettings.get(0);
        } else {
            return null;
        }
    }

    /**
     * Exposed so callers can reach the config service; this class does not call it itself.
     */
    public MachineConfigService getMachineConfigService() {
        return machineConfigService;
    }
}
