/*
 * Converts automation settings between persistence entities and the AutomationConfigDTO family,
 * and builds, clones or copies those DTOs. convertToDTO(AutomationConfig) walks the entity graph:
 * it takes data store settings from the original campaign and use case fields when a use case is
 * present, then hands off to the overloaded recommendation and training converters.
 * convertToEntity reverses only the training part. Training metrics travel as enum names in DTOs
 * and are mapped back through EnumUtils. The class holds no state and its private constructor
 * blocks instantiation.
 */
package com.zallero.requester.service.task.util;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.automation.AutomationConfig;
import com.zallero.requester.model.automation.AutomationProbability;
import com.zallero.requester.model.automation.AutomationRecommendation;
import com.zallero.requester.model.automation.TrainingConfig;
import com.zallero.requester.model.automation.TrainingMetric;
import com.zallero.requester.model.usecase.CompositeWorkSetting;
import com.zallero.requester.service.task.model.AutomationConfigDTO;
import com.zallero.requester.service.task.model.AutomationRecommendationDTO;
import com.zallero.requester.service.task.model.TrainingConfigDTO;

import org.apache.commons.lang3.EnumUtils;

public class AutomationDTOUtil {

	private AutomationDTOUtil() {
	}

	/**
	 * Starts every new config with an empty recommendation DTO, matching convertToDTO, which also
	 * never leaves the recommendation null.
	 */
	public static AutomationConfigDTO createAutomationConfigDTO() {
		AutomationConfigDTO automationConfigDTO = new AutomationConfigDTO();
		automationConfigDTO.setRecommendation(new AutomationRecommendationDTO());
		return automationConfigDTO;
	}

	/**
	 * Builds a new DTO from the model, use case, version and data store fields, plus fresh copies
	 * of the recommendation and training config. originalCampaignUUID and useCaseName are not set
	 * on the clone, so they stay at the new DTO's defaults.
	 */
	public static AutomationConfigDTO cloneAutomationConfigDTO(AutomationConfigDTO source) {
		AutomationConfigDTO automationConfigCloned = new AutomationConfigDTO();
		automationConfigCloned.setModelCode(source.getModelCode());
		automationConfigCloned.setUseCaseId(source.getUseCaseId());
		automationConfigCloned.setUseCaseUuid(source.getUseCaseUuid());
		automationConfigCloned.setModelVersion(source.getModelVersion());
		automationConfigCloned.setDataStoreName(source.getDataStoreName());
		automationConfigCloned.setCreateNewTrainingSet(source.isCreateNewTrainingSet());
		// Nested objects are rebuilt only when present, so a null recommendation or training
		// config stays null on the clone.
		if (source.getRecommendation() != null) {
			automationConfigCloned.setRecommendation(cloneAutomationRecommendationDTO(source.getRecommendation()));
		}
		if (source.getTrainingConfig() != null) {
			automationConfigCloned.setTrainingConfig(cloneTrainingConfigDTO(source.getTrainingConfig()));
		}
		return automationConfigCloned;
	}

	private static TrainingConfigDTO cloneTrainingConfigDTO(TrainingConfigDTO source) {
		TrainingConfigDTO trainingConfigDTO = new TrainingConfigDTO();
		trainingConfigDTO.setDefaultPresetNumber(source.getDefaultPresetNumber());
		trainingConfigDTO.setMaxTrainingTime(source.getMaxTrainingTime());
		trainingConfigDTO.setMetric(source.getMetric());
		trainingConfigDTO.setNumberOfParallelFields(source.getNumberOfParallelFields());
		return trainingConfigDTO;
	}

	/**
	 * Only the experiment group and id are carried over; the campaign UUID, auto-switch flag,
	 * precision and recall are left unset on the copy.
	 */
	private static AutomationRecommendationDTO cloneAutomationRecommendationDTO(AutomationRecommendationDTO source) {
		AutomationRecommendationDTO automationRecommendationCloned = new AutomationRecommendationDTO();
		automationRecommendationCloned.setExperimentGroup(source.getExperimentGroup());
		automationRecommendationCloned.setExperimentId(source.getExperimentId());
		return automationRecommendationCloned;
	}

	/**
	 * The entity's original campaign must not be null, because its data store settings are read
	 * without a check. A missing use case just leaves the three use case fields unset.
	 */
	public static AutomationConfigDTO convertToDTO(AutomationConfig entity) {
		AutomationConfigDTO automationConfigDTO = new AutomationConfigDTO();
		automationConfigDTO.setModelCode(entity.getModelCode());
		Campaign originalCampaign = entity.getOriginalCampaign();
		automationConfigDTO.setDataStoreName(originalCampaign.getAutomationDataStoreName());
		automationConfigDTO.setCreateNewTrainingSet(originalCampaign.isCreateNewTrainingSet());
		automationConfigDTO.setOriginalCampaignUUID(originalCampaign.getUuid());
		automationConfigDTO.setModelVersion(entity.getModelVersion());
		CompositeWorkSetting useCase = entity.getUseCase();
		if (useCase != null) {
			automationConfigDTO.setUseCaseId(useCase.getId());
			automationConfigDTO.setUseCaseUuid(useCase.getUuid());
			automationConfigDTO.setUseCaseName(useCase.getName());
		}
		// The private overload returns an empty DTO for a null recommendation, while the training
		// overload returns null. The result therefore always has a recommendation but may lack a
		// training config.
		automationConfigDTO.setRecommendation(convertToDTO(entity.getAutomationRecommendation()));
		automationConfigDTO.setTrainingConfig(convertToDTO(entity.getTrainingConfig()));
		return automationConfigDTO;
	}

	/**
	 * Fills the given entity in place, or a new one when it is null, and returns it. A null DTO
	 * yields null and leaves any passed entity untouched.
	 */
	public static TrainingConfig convertToEntity(TrainingConfigDTO dto, TrainingConfig entity) {
		if (dto == null) {
			return null;
		}
		if (entity == null) {
			entity = new TrainingConfig();
		}
		entity.setNumberOfParallelFields(dto.getNumberOfParallelFields());
		// EnumUtils.getEnum gives null for a null or unrecognised metric name, so such a string
		// clears the entity's metric instead of throwing.
		entity.setMetric(EnumUtils.getEnum(TrainingMetric.class, dto.getMetric()));
		entity.setMaxTrainingTime(dto.getMaxTrainingTime());
		entity.setDefaultPresetNumber(dto.getDefaultPresetNumber());
		return entity;
	}

	public static TrainingConfigDTO convertToDTO(TrainingConfig trainingConfig) {
		TrainingConfigDTO trainingConfigDTO = new TrainingConfigDTO();
		if (trainingConfig == null) {
			return null;
		}
		trainingConfigDTO.setNumberOfParallelFields(trainingConfig.getNumberOfParallelFields());
		// The enum's name() is stored, which is the exact string convertToEntity looks up again
		// through EnumUtils.
		trainingConfigDTO.setMetric(trainingConfig.getMetric() != null ? trainingConfig.getMetric().name() : null);
		trainingConfigDTO.setMaxTrainingTime(trainingConfig.getMaxTrainingTime());
		trainingConfigDTO.setDefaultPresetNumber(trainingConfig.getDefaultPresetNumber());
		return trainingConfigDTO;
	}

	private static AutomationRecommendationDTO convertToDTO(AutomationRecommendation entity) {
		AutomationRecommendationDTO automationRecommendationDTO = new AutomationRecommendationDTO();
		if (entity == null) {
			return automationRecommendationDTO;
		}
		automationRecommendationDTO.setExperimentId(entity.getExperimentId());
		automationRecommendationDTO.setExperimentGroup(entity.getExperimentGroup());
		if (entity.getAutomationCampaign() != null) {
			automationRecommendationDTO.setAutomationCampaignUUID(entity.getAutomationCampaign().getUuid());
		}
		automationRecommendationDTO.setModelAutoSwitch(entity.isModelAutoSwitch());
		AutomationProbability automationProbability = entity.getAutomationProbability();
		if (automationProbability != null) {
			automationRecommendationDTO.setPrecision(automationProbability.getPrecision());
			automationRecommendationDTO.setRecall(automationProbability.getRecall());
		}
		return automationRecommendationDTO;
	}

	/**
	 * Overwrites the target's data store, campaign, model and use case fields with the source's;
	 * useCaseName is not copied. Unlike cloneAutomationConfigDTO, the source's recommendation and
	 * training config objects are passed to the target's setters as they are rather than rebuilt.
	 */
	public static void copyAutomationConfigDTOValues(AutomationConfigDTO source, AutomationConfigDTO target) {
		target.setDataStoreName(source.getDataStoreName());
		target.setCreateNewTrainingSet(source.isCreateNewTrainingSet());
		target.setOriginalCampaignUUID(source.getOriginalCampaignUUID());

		target.setModelCode(source.getModelCode());
		target.setUseCaseId(source.getUseCaseId());
		target.setUseCaseUuid(source.getUseCaseUuid());
		target.setModelVersion(source.getModelVersion());

		target.setRecommendation(source.getRecommendation());
		target.setTrainingConfig(source.getTrainingConfig());
	}

}
