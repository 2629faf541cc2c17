/*
 * Builds the starting data for a bot task from a stored run, and later loads one hit and its
 * submitted data item into a BotRecordExecutionContext. prepareInitialContextWithoutData returns a
 * BotTaskExecutionData that holds the campaign and run DTOs and the run creator's credentials.
 * initContextHitData fills in a context that must already carry the original hit id. Both methods
 * run in read-only transactions, so neither persists changes.
 */
package com.dorsadex.service.machine.data;

import com.zallero.account.model.User;
import com.zallero.crowdcontrol.webharvest.AwsHitDto;
import com.zallero.crowdcontrol.webharvest.CampaignDto;
import com.zallero.crowdcontrol.webharvest.RunDto;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IHitService;
import com.dorsadex.service.hit.IHitSubmissionDataItemService;
import com.dorsadex.service.machine.BotRecordExecutionContext;
import com.dorsadex.utils.security.Credentials;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Prepares task execution data and fills {@link BotRecordExecutionContext} with hit data.
 *
 */
@Service
public class BotRecordExecutionContextCreationService {

    @Autowired
    private BotRecordContextPreparationService contextPreparationService;
    @Autowired
    private IHitService hitService;
    @Autowired
    private IHitSubmissionDataItemService dataItemService;
    @Autowired
    private IRunService runService;

    /**
     * The run DTO is built from the task id, and the campaign DTO is built from the loaded Run
     * entity.
     */
    @Transactional(readOnly = true)
    public BotTaskExecutionData prepareInitialContextWithoutData(Long taskId) {
        Run run = runService.getById(taskId);
        RunDto runDto = contextPreparationService.prepareRunDto(taskId);
        // Credentials stay null when the run has no creating user, so consumers of
        // BotTaskExecutionData must accept null credentials.
        Credentials credentials = null;
        User user = run.getCreatedBy();
        if (user != null) {
            credentials = new Credentials(user.getUsername(), user.getPassword());
        }
        CampaignMap step = run.getCampaignMap();
        CampaignDto stepCampaignDto = contextPreparationService.prepareCampaignDto(run);
        BotTaskExecutionData res = new BotTaskExecutionData(stepCampaignDto, runDto, credentials);
        // The step id is set only when the run has a campaign map; otherwise it stays null.
        if (step != null) {
            res.setStepId(step.getId());
        }
        return res;
    }

    /**
     * Precondition: context.getOriginalHitId() must be set. The hit DTO is filled first, then the
     * input values and item id come from the data item that is looked up by the same hit id.
     */
    @Transactional(readOnly = true)
    public void initContextHitData(BotRecordExecutionContext context) {
        AwsHit hit = hitService.getById(context.getOriginalHitId());
        AwsHitDto hitDto = createHitDto(hit);
        context.setOriginalHitDto(hitDto);
        //load data
        HitSubmissionDataItem dataItem = dataItemService.getByHitId(context.getOriginalHitId());
        context.setInputData(dataItem.getValuesAsMap());
        context.setOriginalItemId(dataItem.getId());

    }

    /**
     * The processing status is stored as its enum constant name, so it must be non-null on the
     * hit.
     */
    private AwsHitDto createHitDto(AwsHit hit) {
        AwsHitDto hitDto = new AwsHitDto();
        hitDto.setId(hit.getId());
        hitDto.setExternalUrl(hit.getExternalURL());
        hitDto.setHitStatus(hit.getProcessingStatus().name());
        hitDto.setUuid(hit.getUuid());
        hitDto.setCompleted(hit.isFinished());
        hitDto.setProcessingAttempts(hit.getProcessesAttemptCount());
        return hitDto;
    }
}
