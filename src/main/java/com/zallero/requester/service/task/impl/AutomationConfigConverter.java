/*
 * Maps AutoML configuration in both directions between the controltower REST models and the
 * requester's own DTOs, as a stateless Spring component. The public toDTO and toRestModel convert
 * the top-level configuration and delegate the nested training config and recommendation to
 * private overloads, each of which returns null for null input. Enums cross by name: training type
 * via valueOf on the other type's toString, metric via its constant name.
 */
package com.zallero.requester.service.task.impl;

import com.zallero.crowdcontrol.webharvest.TrainingType;
import com.zallero.requester.service.task.model.AutomationConfigDTO;
import com.zallero.requester.service.task.model.AutomationRecommendationDTO;
import com.zallero.requester.service.task.model.TrainingConfigDTO;
import com.dorsadex.controltower.automl.api.model.AutomlConfigDTO;
import com.dorsadex.controltower.automl.api.model.AutomlRecommendationDTO;
import com.dorsadex.controltower.automl.api.model.AutomlTrainingConfigDTO;
import com.dorsadex.controltower.automl.api.model.AutomlTrainingMetric;
import com.dorsadex.controltower.automl.api.model.AutomlTrainingType;
import com.dorsadex.controltower.automl.api.model.AutomlUpdateConfigDTO;

import org.apache.commons.lang3.EnumUtils;
import org.springframework.stereotype.Component;

@Component
public class AutomationConfigConverter {

    /**
     * Only this direction copies useCaseName, dataStoreName and createNewTrainingSet; toRestModel
     * sends none of them, so a round trip through both methods leaves them unset.
     */
    public AutomationConfigDTO toDTO(AutomlConfigDTO model) {
        final AutomationConfigDTO dto = new AutomationConfigDTO();
        dto.setOriginalCampaignUUID(model.getDefinitionUuid());
        dto.setUseCaseUuid(model.getUseCaseUuid());
        dto.setUseCaseName(model.getUseCaseName());
        dto.setModelCode(model.getModelCode());
        dto.setModelVersion(model.getModelVersion());
        dto.setTrainingConfig(toDTO(model.getTrainingConfig()));
        dto.setRecommendation(toDTO(model.getRecommendation()));
        dto.setDataStoreName(model.getDataStoreName());
        dto.setCreateNewTrainingSet(model.isCreateNewTrainingSet());
        return dto;
    }

    public AutomlUpdateConfigDTO toRestModel(AutomationConfigDTO dto) {
        final AutomlUpdateConfigDTO model = new AutomlUpdateConfigDTO();
        model.setDefinitionUuid(dto.getOriginalCampaignUUID());
        model.setUseCaseUuid(dto.getUseCaseUuid());
        model.setModelCode(dto.getModelCode());
        model.setModelVersion(dto.getModelVersion());
        model.setTrainingConfig(toRestModel(dto.getTrainingConfig()));
        model.setRecommendation(toRestModel(dto.getRecommendation()));
        return model;
    }

    private TrainingConfigDTO toDTO(AutomlTrainingConfigDTO model) {
        if (model == null) {
            return null;
        }
        final TrainingConfigDTO dto = new TrainingConfigDTO();
        dto.setDefaultPresetNumber(model.getDefaultPresetNumber());
        dto.setNumberOfParallelFields(model.getNumberOfParallelFields());
        dto.setMaxTrainingTime(model.getMaxTrainingTime());
        // Stores the metric as its enum constant name, or null when the model has none.
        dto.setMetric(model.getMetric() != null ? model.getMetric().name() : null);
        if (model.getTrainingType() != null) {
            // TrainingType.valueOf throws IllegalArgumentException if the AutoML type's toString
            // matches no TrainingType constant; a null type leaves the DTO field unset.
            dto.setTrainingType(TrainingType.valueOf(model.getTrainingType().toString()));
        }
        return dto;
    }

    /**
     * The recommendation's modelAutoSwitch is not copied here, although toRestModel sends it.
     */
    private AutomationRecommendationDTO toDTO(AutomlRecommendationDTO model) {
        if (model == null) {
            return null;
        }
        final AutomationRecommendationDTO dto = new AutomationRecommendationDTO();
        dto.setExperimentGroup(model.getExperimentGroup());
        dto.setExperimentId(model.getExperimentId());
        dto.setAutomationCampaignUUID(model.getAutomlDefinitionUuid());
        dto.setPrecision(model.getPrecision());
        dto.setRecall(model.getRecall());
        return dto;
    }

    private AutomlTrainingConfigDTO toRestModel(TrainingConfigDTO dto) {
        if (dto == null) {
            return null;
        }
        final AutomlTrainingConfigDTO model = new AutomlTrainingConfigDTO();
        model.setDefaultPresetNumber(dto.getDefaultPresetNumber());
        model.setNumberOfParallelFields(dto.getNumberOfParallelFields());
        model.setMaxTrainingTime(dto.getMaxTrainingTime());
        // EnumUtils.getEnum returns null for a null or unknown name, so an unrecognised metric
        // string becomes a null metric instead of an error, unlike the valueOf used for training
        // type below.
        model.setMetric(EnumUtils.getEnum(AutomlTrainingMetric.class, dto.getMetric()));
        if (dto.getTrainingType() != null) {
            model.setTrainingType(AutomlTrainingType.valueOf(dto.getTrainingType().toString()));
        }
        return model;
    }

    private AutomlRecommendationDTO toRestModel(AutomationRecommendationDTO dto) {
        if (dto == null) {
            return null;
        }
        final AutomlRecommendationDTO model = new AutomlRecommendationDTO();
        model.setExperimentGroup(dto.getExperimentGroup());
        model.setExperimentId(dto.getExperimentId());
        // modelAutoSwitch comes only from the caller's DTO, since toDTO never reads it back.
        model.setModelAutoSwitch(dto.isModelAutoSwitch());
        model.setAutomlDefinitionUuid(dto.getAutomationCampaignUUID());
        model.setPrecision(dto.getPrecision());
        model.setRecall(dto.getRecall());
        return model;
    }
}
