/*
 * Builds or loads the Run that a composite business process is edited through, fills in gold data
 * for the current step and estimates what a run will cost. initRun either puts together a fresh
 * draft Run and Campaign in memory or fetches a stored composite run through IRunService.
 * getProcessedGoldData resolves the gold file for the current step and loads it through the task
 * service's cache. calculateRunCost is plain arithmetic over a question's price and a fee map.
 */
package com.zallero.crowdcontrol.service.task.composite.impl;

import com.zallero.account.model.enums.FilterTypeEnum;
import com.zallero.crowdcontrol.mturk.beans.PreferenceHolder;
import com.zallero.crowdcontrol.service.task.ITaskService;
import com.zallero.crowdcontrol.service.task.composite.ICompositeTaskRunService;
import com.zallero.crowdcontrol.util.SpringUtils;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.model.enums.BusinessProcessStatusEnum;
import com.zallero.requester.model.enums.CampaignStatus;
import com.zallero.requester.model.enums.CampaignType;
import com.zallero.requester.model.enums.CompositeCampaignVersion;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.Origination;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.enums.RunTypeEnum;
import com.zallero.requester.service.file.dto.ExtendedFileData;
import com.zallero.requester.service.run.IRunService;
import com.zallero.utils.UUIDUtils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CompositeTaskRunService implements ICompositeTaskRunService {

    @Autowired
    private IRunService runService;
    @Autowired
    private PreferenceHolder preferenceHolder;
    @Autowired
    private ITaskService taskService;

    @Override
    @Transactional(readOnly = true)
    public Run initRun(String runUUID, Boolean ignoreFilters) {
        // A null runUUID means a new business process; any other value is looked up, with or
        // without per-user filtering depending on ignoreFilters.
        Run run;
        if (runUUID == null) {
            run = createRun();
            Campaign campaign = createCampaign();
            run.setCampaign(campaign);
        } else if (ignoreFilters) {
            // Passing empty username and time zone strings asks for the run without the current
            // user's filter context.
            run = runService.getCompositeRunWithDependencies(runUUID, "", "",
                    FilterTypeEnum.BusinessProcess);
        } else {
            run = runService.getCompositeRunWithDependencies(runUUID,
                    SpringUtils.getCurrentUser().getUsername(),
                    preferenceHolder.getTimeZone(), FilterTypeEnum.BusinessProcess);
        }
        return run;
    }

    /**
     * The run is only assembled in memory and has no database id, so a later save treats it as
     * new.
     */
    private Run createRun() {
        Run run = new Run();
        run.setUuid(UUIDUtils.generateUUID());
        run.setExecutingType(ExecutingTypeEnum.COMPOSITE);
        run.setRunType(RunTypeEnum.SIMPLE);
        run.setStatus(RunStatusEnum.DRAFT);
        run.setBusinessProcessStatus(BusinessProcessStatusEnum.DRAFT);
        run.setStartDate(new Date());
        run.setDescription(new RunDescription());
        return run;
    }

    private Campaign createCampaign() {
        Campaign campaign = new Campaign();
        campaign.setUuid(UUIDUtils.generateUUID());
        campaign.setCompositeCampaignVersion(CompositeCampaignVersion.NEW_WORKFLOW);
        campaign.setCreatioDate(new Date());
        campaign.setActive(true);
        campaign.setType(CampaignType.COMPOSITE);
        campaign.setOrigination(Origination.CREATED_AUTOMATICALLY);
        campaign.setExecutingType(ExecutingTypeEnum.COMPOSITE);
        campaign.setStatus(CampaignStatus.ACTIVE);
        // The quoted literal is copied as is and the creation time follows it, which gives each
        // automatically created campaign a title that tells it apart from the others.
        String campaignTitle = new SimpleDateFormat("'Business Process' MM/dd/yyyy HH:mm:ss").format(new Date());
        campaign.setTitle(campaignTitle);
        campaign.setDescription("Business Process description");
        return campaign;
    }

    @Override
    public ExtendedFileData getProcessedGoldData(Run run, String cacheKey) {
        // The step index from the run's current campaign map picks which step's gold file the
        // description returns.
        Integer stepIndex = run.getCampaignMap().getStepIndex();
        Long goldFileId = run.getDescription().getGoldFileId(stepIndex);
        ExtendedFileData extendedFileData = null;
        // A missing id or an id of zero or less means the step has no gold file, and the method
        // then returns null.
        if (goldFileId != null && goldFileId > 0) {
            extendedFileData = taskService.loadDataCached(goldFileId, cacheKey);
        }
        return extendedFileData;
    }


    @Override
    public double calculateRunCost(Question question, Integer hitCount, Map<Long, Double> fees) {
        // The cheapest fee in the map is used, so the estimate is a lower bound. An empty map
        // makes Collections.min throw NoSuchElementException.
        Double minFee = Collections.min(fees.values());
        Double price = question.getAveragePrice();
        // For example, 3 max assignments, average price 0.5, minimum fee 0.1 and 10 HITs give 3 ×
        // (0.5 + 0.1) × 10 = 18.0. hitCount and the average price are unboxed, so neither may be
        // null.
        return (question.getMaxAssignments() * (price + minFee)) * hitCount;
    }
}
