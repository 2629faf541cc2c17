/*
 * Creates runs for a campaign from a data source context, and checks uploaded data files before
 * any run is created. createTypedRun loads the campaign and, for a composite campaign, starts at
 * its first non-deleted step, taking that step's due date from the run description when one is
 * given. It hands creation to the hit service, then attaches any stored scheduled upload
 * requirement and sets the business process status. validate converts the main file and each
 * additional (gold) file, stores the results under fixed and indexed keys in a map, and works out
 * a hit count. Machine campaigns get one hit per main row; human campaigns get a count from a
 * question mix strategy after optional row deduplication.
 */
package com.zallero.objective.impl;

import com.zallero.appliance.conversion.ConversionResults;
import com.zallero.appliance.impl.NativeContentFileConverter;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.model.HitSubmissionDataItemValue;
import com.zallero.objective.IDataSourceNonJobService;
import com.zallero.objective.model.DataSourceRunContext;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.ParsingCVSFileSource;
import com.zallero.requester.model.QuestionMixStrategy;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.ScheduledUploadRequirement;
import com.zallero.requester.model.StepDescription;
import com.zallero.requester.model.enums.BusinessProcessStatusEnum;
import com.zallero.requester.model.enums.CampaignType;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.enums.RunTypeEnum;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.question.IQuestionMixStrategyService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IHitService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DataSourceNonJobService implements IDataSourceNonJobService {

	/**
	 * Prefix for per-file keys in the validate result map, suffixed with the file's list index,
	 * e.g. additionalResults_0, additionalResults_1.
	 */
	public static final String ADDITIONAL_RESULTS = "additionalResults_";

	public static final String ADDITIONAL_RESULTS_FILE = "additionalResultsFile_";

	private static final Logger logger = LoggerFactory.getLogger(DataSourceNonJobService.class);

	@Autowired
	private ICampaignService campaignService;

	@Autowired
	private IHitService hitService;

	@Autowired
	private IRunService runService;

	@Autowired
	private IQuestionMixStrategyService questionMixStrategyService;

	@Autowired
	private NativeContentFileConverter nativeContentFileConverter;

	@Override
	@Transactional
	public Run createTypedRun(DataSourceRunContext dataSourceRunContext) {
		Campaign campaign = campaignService.getById(dataSourceRunContext.getCampaignId());

		CampaignMap nextStep = null;
		Date runDueDate = dataSourceRunContext.getDueDate();
		if (campaign.getType() == CampaignType.COMPOSITE) {

			List<CampaignMap> nonDeletedCampaignMaps = campaign.getNonDeletedCampaignMaps();
			// Composite campaigns need at least one non-deleted map, since get(0) on an empty list
			// throws here.
			logger.debug("starting composite campaign: {}, firstStep: {}, campaignMaps: {}",
					dataSourceRunContext.getCampaignId(), nonDeletedCampaignMaps.get(0), nonDeletedCampaignMaps);

			// The first map in the non-deleted list is taken as the step the run starts at.
			nextStep = nonDeletedCampaignMaps.get(0);
			Campaign stepCampaign = nextStep.getCampaign();

			StepDescription stepDescription = dataSourceRunContext.getRunDescription()
					.getStepDescription(stepCampaign.getUuid());
			if (stepDescription != null) { // step due date == run due date
				// A step description for the first step's campaign replaces the context due date;
				// otherwise the context due date is used.
				runDueDate = stepDescription.getDueDate();
			}
		}
		RunTypeEnum runType = (dataSourceRunContext.getQualificationRun()) ? RunTypeEnum.QUALIFICATION
				: RunTypeEnum.SIMPLE;
		Run run = hitService.createTypedRun(campaign, nextStep, dataSourceRunContext.getRunDescription(),
				dataSourceRunContext.getMixStrategy(), dataSourceRunContext.getBonusStrategy(), runType,
				dataSourceRunContext.isSandboxInd(), dataSourceRunContext.getTags(), dataSourceRunContext.getUser(),
				runDueDate);
		ScheduledUploadRequirement scheduledUploadRequirement = dataSourceRunContext.getScheduledUploadRequirement();
		// Only a requirement that already has an id is attached; the run is reloaded by id first,
		// so the changes are saved on a fresh copy.
		if (scheduledUploadRequirement != null && scheduledUploadRequirement.getId() != null) {
			run = runService.getById(run.getId());
			run.setScheduledUploadRequirement(scheduledUploadRequirement);
			run.setSlaRequirement(scheduledUploadRequirement.getSlaRequirement());
			runService.save(run);
		}

		if (campaign.isComposite()) {
			// When automation is already prepared, the run and its business process are both
			// marked COMPLETED; otherwise only the business process status becomes PROCESSING.
			if (dataSourceRunContext.isAutomationAlreadyPrepared()) {
				run.setBusinessProcessStatus(BusinessProcessStatusEnum.COMPLETED);
				run.setStatus(RunStatusEnum.COMPLETED);
			} else {
				run.setBusinessProcessStatus(BusinessProcessStatusEnum.PROCESSING);
			}
		}
		return run;
	}

	@Override
	public Map<String, Object> validate(ParsingCVSFileSource mainFileData, List<ParsingCVSFileSource> addFilesData,
			CampaignDataSourceParameters params, String rowUniqueKey, boolean isHuman) {
		// The main file is converted first, so a parse error in it throws before any gold file is
		// read.
		ConversionResults results = validateDataStructure(mainFileData);
		Map<String, Object> resultsMap = new HashMap<>();
		List<HitSubmissionDataItem> main = results.getResults();
		List<HitSubmissionDataItem> gold = colletGoldsAndInitResultMap(resultsMap, addFilesData);

		// Captured before deduplication, so it still counts duplicate gold rows.
		int additionalRows = gold.size();
		int hitCount;
		if (!isHuman) {
			// Machine campaigns need no mix strategy: each main row is one hit.
			hitCount = main.size();
		} else {
			QuestionMixStrategy qms = createMixStrategy(params);
			qms.setMainRows(main.size());
			qms.setAdditionalRows(additionalRows);
			// calculateHit removes duplicate rows from main and gold and then sets mainRows and
			// additionalRows on the strategy again; the map below reports additionalRows as the
			// pre-deduplication size.
			hitCount = calculateHit(rowUniqueKey, qms, main, gold);
		}

		resultsMap.put("mainResults", results);
		resultsMap.put("mainResultsFile", mainFileData.getFileName());
		resultsMap.put("hitCount", hitCount);
		// main is the same list calculateHit may shrink, so mainRows and businessCount count main
		// rows after deduplication.
		resultsMap.put("mainRows", main.size());
		resultsMap.put("additionalRows", additionalRows);
		resultsMap.put("businessCount", main.size() + additionalRows);

		return resultsMap;
	}

	private QuestionMixStrategy createMixStrategy(CampaignDataSourceParameters params) {
		QuestionMixStrategy mixStrategy = new QuestionMixStrategy();
		mixStrategy.setRepeated(params.isRepeated());
		mixStrategy.setBlockSize(params.getBlockSize());
		mixStrategy.setGoldItemSize(params.getGoldSize());

		Integer percentage = params.getGoldPercentage();
		mixStrategy.setGoldPercentage(percentage);

		// determine the kind of strategy: percentage based or fixed gold size
		boolean percentageStrategy = (percentage != null && percentage > 0) ||
				params.getGoldSize() == 0; // no golds at all
		mixStrategy.setGoldRatio(percentageStrategy);
		return mixStrategy;
	}

	protected ConversionResults validateDataStructure(ParsingCVSFileSource fileData) {
		try {
			return nativeContentFileConverter.convertFile(fileData);
		} catch (RuntimeException e) {
			// When the converter's message is a number, it is reported as the first bad line, e.g.
			// "17" gives "First wrong line: 17"; a non-numeric message gives UNKNOWN.
			String message = e.getMessage(); // number of first 'bad' string
			String lineNumber = NumberUtils.isCreatable(message) ? message : "UNKNOWN";
			String causeMsg =
					(e.getCause() != null) ? e.getCause().getMessage() : ("First wrong line: " + lineNumber);
			String alert = "Can not parse data source: " + fileData.getFileName() + ". " + causeMsg;
			// The original exception stays attached as the cause of the rethrown error.
			throw new RuntimeException(alert, e);
		}
	}

	private int calculateHit(String rowUniqueKey, QuestionMixStrategy mixStrategy, List<HitSubmissionDataItem> main,
			List<HitSubmissionDataItem> gold) {
		// A null key skips deduplication, and both lists are counted as given.
		if (rowUniqueKey != null) {
			// Remove duplicates
			Set<String> existKeys = new HashSet<>();
			Iterator<HitSubmissionDataItem> it = main.iterator();
			while (it.hasNext()) {
				HitSubmissionDataItem item = it.next();
				// Rows that lack the key column are always kept.
				HitSubmissionDataItemValue value = HitSubmissionDataItem.getValue(rowUniqueKey, item.getValues());
				if (value != null) {
					// The first row with a key value is kept and later ones are removed; example:
					// keys a, b, a leave a, b.
					if (existKeys.contains(value.getValue())) {
						it.remove();
					} else {
						existKeys.add(value.getValue());
					}
				}
			}
			// A fresh key set means gold rows are deduplicated only against other gold rows, never
			// against main rows.
			existKeys = new HashSet<>();
			it = gold.iterator();
			while (it.hasNext()) {
				HitSubmissionDataItem item = it.next();
				HitSubmissionDataItemValue value = HitSubmissionDataItem.getValue(rowUniqueKey, item.getValues());
				if (value != null) {
					if (existKeys.contains(value.getValue())) {
						it.remove();
					} else {
						existKeys.add(value.getValue());
					}
				}
			}
		}
		// The strategy's row counts are reset to the sizes after deduplication before the hit
		// count is calculated.
		mixStrategy.setMainRows(main.size());
		mixStrategy.setAdditionalRows(gold.size());
		return questionMixStrategyService.calculateHitCount(mixStrategy);
	}

	private List<HitSubmissionDataItem> colletGoldsAndInitResultMap(Map<String, Object> resultsMap,
			List<ParsingCVSFileSource> goldFilesData) {
		List<HitSubmissionDataItem> gold = new ArrayList<>();
		// i is the index of each gold file, so result keys run from 0 to n-1 in list order.
		int i = 0;
		// A null list of additional files gives no gold rows and adds no additional keys to the
		// map.
		if (goldFilesData != null) {
			for (ParsingCVSFileSource parsedFileData : goldFilesData) {
				ConversionResults results = validateDataStructure(parsedFileData);
				resultsMap.put(ADDITIONAL_RESULTS + i, results);
				resultsMap.put(ADDITIONAL_RESULTS_FILE + i, parsedFileData.getFileName());
				gold.addAll(results.getResults());
				i++;
			}
		}
		return gold;
	}

	/**
	 * Carries the upload options that createMixStrategy reads; only goldPercentage can change
	 * after construction.
	 */
	public static class CampaignDataSourceParameters {
		private final boolean isSandboxInd;
		private final boolean isRepeated;
		private final int blockSize;
		private final int goldSize;
		private Integer goldPercentage;

		public CampaignDataSourceParameters(int blockSize, boolean sandboxInd, boolean repeated, int goldSize,
				Integer goldPercentage) {
			isSandboxInd = sandboxInd;
			isRepeated = repeated;
			this.blockSize = blockSize;
			this.goldSize = goldSize;
			this.goldPercentage = goldPercentage;
		}

		public boolean isSandboxInd() {
			return isSandboxInd;
		}

		public boolean isRepeated() {
			return isRepeated;
		}

		public int getBlockSize() {
			return blockSize;
		}

		public int getGoldSize() {
			return goldSize;
		}

		public Integer getGoldPercentage() {
			return goldPercentage;
		}

		public void setGoldPercentage(Integer goldPercentage) {
			this.goldPercentage = goldPercentage;
		}
	}
}
