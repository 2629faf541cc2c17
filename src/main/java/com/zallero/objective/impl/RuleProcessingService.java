/*
 * Runs business rules for questions and their hits through a shared rule executor and rule context
 * builder. Price rules run in a batch over every active run that has one. Adjudication builds a
 * context from a hit's assignments and returns the majority answer set. prepareRuleContext builds
 * a context with no assignments for a single hit. processWorkerAnswersResults turns a submitted
 * form parameter map into per-answer comparison statistics: it filters the answer fields, pairs
 * each with its encrypted gold value, attaches the currency for single-value prices, splits
 * multi-value input, then runs the rules and compares.
 */
package com.zallero.objective.impl;

import com.zallero.objective.IPriceRuleResultProcessor;
import com.zallero.objective.IRuleContextBuilder;
import com.zallero.objective.IRuleExecutor;
import com.zallero.objective.IRuleProcessingService;
import com.zallero.objective.model.AnswerCompareStatistics;
import com.zallero.objective.model.PriceRuleContext;
import com.zallero.objective.model.RuleContext;
import com.zallero.objective.model.RuleStatisticHelper;
import com.zallero.objective.util.AnswersUtil;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AnswerTypeEnum;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitMeta;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.question.impl.QuestionService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.requester.util.EncryptionUtils;
import com.zallero.requester.util.IAnswerSpliter;
import com.zallero.requester.util.SnapshotReportHelper;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@SuppressWarnings({"rawtypes", "unchecked"})
public class RuleProcessingService implements IRuleProcessingService {
	private static final Logger logger = LoggerFactory.getLogger(RuleProcessingService.class);

	@Autowired
	private IRuleExecutor ruleExecutor;
	@Autowired
	private IRuleContextBuilder ruleContextBuilder;
	@Autowired
	private IHitService hitService;
	@Autowired
	private IRunService runService;
	@Autowired
	private QuestionService questionService;
	@Autowired
	private IPriceRuleResultProcessor priceRuleResultProcessor;	

	// For each run the steps are: build the price context, execute the rules on it, then hand the
	// filled context to the result processor. The try/catch is per run, so an exception in one run
	// is logged and the loop goes on with the next.
	public void processPriceRule() {
		List<Run> runs = runService.getActiveRunsWithPriceRule();
		for (Run run : runs) {
			try {
				BusinessRule rule = run.getQuestion().getPriceRule();
				PriceRuleContext context = ruleContextBuilder.preparePriceRuleContext(run, rule);
				logger.debug("Price rule execution with context {}", context);
				ruleExecutor.executeRules(context);
				priceRuleResultProcessor.processResult(context);
			} catch (Exception e) {
				logger.error("Process price rule error", e);
			}
		}
	}

	@Override
	@Transactional
	public Set<String> adjudicateHit(Long questionId, Long hitId) {
		Question question = questionService.getById(questionId);
		Set<String> adjudicationAnswer = getMajority(question, hitId);
		return adjudicationAnswer;
	}

	/**
	 * Gets the answer that should be counted as majority.
	 */
	private Set<String> getMajority(Question question, Long hitId) {
		// The hit is fetched with its run and the run's description and workforce paths loaded
		// eagerly, so the rule context can read them inside this transaction.
		AwsHit hit = hitService.getByIdEager(hitId, "run", "run", AwsHitMeta.run().description().toString(),
				AwsHitMeta.run().description().workforce().toString());
		BusinessRule rule = question.getAdjudicationRule();
		
		// The context holds all of the hit's assignments, and majority() can only be read after
		// executeRules has filled it.
		RuleContext context = ruleContextBuilder.prepareRuleContext(question, hit, hit.getAwsHitAssignments(), rule);
		ruleExecutor.executeRules(context);
		return context.majority();
	}

	@Override
	public Map<String, AnswerCompareStatistics> processWorkerAnswersResults(RuleContext ruleContext,
			Map<String, String[]> workerAnswersMap) {
		// Keyed by answer code, so if several submitted field names resolve to the same code, the
		// last one processed wins.
		Map<String, AnswerCompareStatistics> workerAnswersResults = new HashMap<>();
		logger.debug("Processing worker answers.");
		for (String answerInputName : workerAnswersMap.keySet()) {
			String workerName = String.valueOf(answerInputName);
			// Process only answer form fields
			if (!SnapshotReportHelper.isAnswerKey(workerName)) {
				continue;
			}

			// Helper fields ending in these suffixes are not worker answers; lastIndexOf > 0 means
			// the suffix appears after at least one leading character.
			if (workerName.lastIndexOf("_tagged_toCheck") > 0 || workerName.lastIndexOf("_currency_toCheck") > 0) {
				continue;
			}

			String answerCode = AnswerUtils.extractAnswerCode(workerName);
			Answer answer = AnswerUtils.getAnswer(answerCode, ruleContext.getQuestion());
			// Child answers of a GROUP answer get no statistics entry of their own.
			if (answer.getParentAnswer() != null && answer.getParentAnswer().getType() == AnswerTypeEnum.GROUP) {
				// answers inside a group are skipped here
				continue;
			}
			boolean isPrice = AnswerTypeEnum.PRICE == answer.getType();
			boolean isMultiValues = AnswersUtil.isMultiValueAnswer(workerName, ruleContext.getQuestion());

			// The gold value for a field travels encrypted under the same name plus "_f1". When it
			// is absent, goldsDecrypted stays the empty string.
			String goldName = workerName + "_f1";
			String goldsDecrypted = "";

			String value = Iterables.getFirst(getParameterValue(goldName, workerAnswersMap), null);
			if (value != null) {
				goldsDecrypted += EncryptionUtils.getInstance().decrypt(String.valueOf(value));
			}
			// getParameterValue returns a one-element list holding null when the field is missing,
			// so answers then holds a single null.
			List<String> answers = new ArrayList<>(getParameterValue(workerName, workerAnswersMap));

			// For a single-value price, the amount and currency are joined with "|". For example,
			// an answer of "12.5" with currency "EUR" becomes "12.5|EUR", and the gold becomes
			// decrypted amount + "|" + decrypted currency, so the two compare in the same form.
			if (isPrice && !isMultiValues) {
				String currencyName = workerName.replaceAll(answerCode, answerCode + "_currency");
				String currencyValue = Iterables.getFirst(getParameterValue(currencyName, workerAnswersMap), null);
				if (currencyValue != null) {
					// Only the first submitted value is replaced. With no values the default "" is
					// used, and remove then finds nothing to drop.
					String workerAnswer = Iterables.getFirst(answers, "");
					String workerAnswerCurrency = workerAnswer + "|" + currencyValue;
					answers.remove(workerAnswer);
					answers.add(workerAnswerCurrency);
				}

				String goldCurrencyName = currencyName + "_f1";
				String goldCurrecncyValue = Iterables.getFirst(getParameterValue(goldCurrencyName, workerAnswersMap),
						null);
				if (goldCurrecncyValue != null) {
					goldsDecrypted += "|" + EncryptionUtils.getInstance().decrypt(String.valueOf(goldCurrecncyValue));
				}
			}

			List<String> answersSplitRes = new ArrayList<>();
			// if multivalue answer has only conditional values then split procedure is not
			// needed
			if (isMultiValues && !AnswersUtil.hasConditionalValues(answers, ruleContext)) {				

				String separator = AnswersUtil.getMultivalueAnswerDelimeter(workerName, ruleContext);

				for (String answerStr : answers) {
					IAnswerSpliter answerSpliter = AnswerUtils.getAnswerSpliter(workerName, ruleContext.getQuestion());
					String[] answersSplit = answerSpliter.split(answerStr, separator);
					answersSplitRes.addAll(Arrays.asList(answersSplit));
				}
			} else {
				answersSplitRes.addAll(answers);
			}

			// The rules run again for every answer field processed, before that field's statistics
			// are computed from the context.
			ruleExecutor.executeRules(ruleContext);
			AnswerCompareStatistics statistics = RuleStatisticHelper.compareAnswerAndStatistics(answersSplitRes,
					goldsDecrypted, goldName, ruleContext);
			workerAnswersResults.put(answerCode, statistics);
		}
		return workerAnswersResults;
	}

	@Override
	@Transactional
	public RuleContext prepareRuleContext(String hitUUID) {
		AwsHit hit = hitService.getByUUID(hitUUID);
		Run run = hit.getRun();
		Question question = run.getQuestion();
		BusinessRule rule = run.isQualification() ? question.getQualificationRule() : question.getAdjudicationRule();
		RuleContext rc = ruleContextBuilder.prepareRuleContext(question, hit, Collections.emptySet(), rule);
		return rc;
	}

	// Keeps the text between the first and second "=" of each entry, so "k=v" gives "v". An entry
	// with no "=" throws ArrayIndexOutOfBoundsException.
	private Set<String> convertToValues(Set<String> majorityKeyValue) {
		Set<String> majorityValues = new HashSet<>();
		for (String m : majorityKeyValue) {
			String value = m.split("=")[1];
			majorityValues.add(value);
		}
		return majorityValues;
	}

	// Returns all values for the key. A missing key gives a list of one null instead of an empty
	// list, so Iterables.getFirst(..., null) yields null either way.
	public static Collection<String> getParameterValue(String key, Map<String, String[]> params) {
		Object value = params.get(key);
		if (value == null) {
			return Collections.singletonList(null);
		}
		return Arrays.asList((String[]) value);
	}
}
