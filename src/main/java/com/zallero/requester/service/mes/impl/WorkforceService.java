/*
 * Resolves workforces (groups of crowds) for runs, campaigns and submissions, and keeps workforce
 * references in queries and step descriptions consistent. Most reads go through the workforce
 * repository, either directly or through BaseService via getRepository. Question and campaign
 * repositories supply usage checks and campaign configuration, and the account service supplies
 * the default license. Submission configuration is built in getCampaignSubmissionConfig.
 * initializeSubmissionConfigIfCreatedWithoutCampaign rebuilds a configuration made without a
 * campaign, and updateRootHumanStepDescription then copies the result into a run description.
 * Default fallbacks come from getDefaultConfig, which switchToDefaultWorkforceIfRequired also uses
 * to replace unknown workforce UUIDs.
 */
package com.zallero.requester.service.mes.impl;

import com.zallero.account.model.License;
import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.repository.SimpleCriteriaBuilder.Expression;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.model.StepDescription;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.account.IAccountService;
import com.zallero.requester.service.mes.IWorkforceService;
import com.zallero.utils.UUIDUtils;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.dorsadex.model.mes.WorkforceData;
import com.zallero.dorsadex.model.task.CrowdPrice;
import com.zallero.dorsadex.repository.campaign.ICampaignRepository;
import com.zallero.dorsadex.repository.mes.IWorkforceRepository;
import com.zallero.dorsadex.repository.question.IQuestionRepository;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * A service to get {@link Workforce}s.
 */
@Service
@Transactional
public class WorkforceService extends BaseService<Workforce, Long> implements IWorkforceService {

    private final static Logger logger = LoggerFactory.getLogger(WorkforceService.class);
    /**
     * Matched exactly against the workforce name property by getDefaultModerationWorkforce.
     */
    private static final String DEFAULT_MODERATION_WORKFORCE_NAME = "Moderation Workforce";

    /**
     * Backs the inherited BaseService operations through getRepository and also serves the run,
     * crowd-criteria and distributable queries.
     */
    @Autowired
    private IWorkforceRepository repository;
    /**
     * Used only by delete, to count questions that still point at a workforce.
     */
    @Autowired
    private IQuestionRepository questionRepository;
    /**
     * Resolves campaigns by UUID or id for the two getSubmissionConfiguration overloads.
     */
    @Autowired
    private ICampaignRepository campaignRepository;
    /**
     * Source of the account's default license, which getDefaultConfig matches against crowd
     * licenses.
     */
    @Autowired
    private IAccountService accountService;

    /**
     * Refuses with false, deleting nothing, while any question references the workforce; otherwise
     * the result of the base delete is returned.
     */
    @Override
    public boolean delete(Long id) {
        // check if the workforce is used
        if(questionRepository.countByProperty("workforce.id", id) > 0){
            return false;
        }
        return super.delete(id);
    }

    /**
     * Picks the first workforce with an enabled crowd whose license id equals the default license
     * id. Failing that, it picks the first workforce with any enabled crowd, and failing that the
     * first workforce of all. Example: A has no enabled crowds, B has a crowd on license 5, C has
     * one on license 7. Default 7 gives C, default 9 gives B. An empty workforce list or an
     * account without a default license throws instead.
     */
    @Override
    public Workforce getDefaultConfig() {
        License defaultLicense = accountService.getAccount().getDefaultLicense();
        List<Workforce> all = findAll();
        if (all.isEmpty() || defaultLicense == null) {
            throw new RuntimeException("No workforces found.");
        } else {
            Workforce defaultWorkforce = null;
            for (Workforce workforce : all) {
                if (!workforce.getEnabledCrowds().isEmpty()) {
                    if (defaultWorkforce == null) {
                        defaultWorkforce = workforce;
                    }
                    for (Crowd crowd : workforce.getEnabledCrowds()) {
                        License license = crowd.getLicense();
                        // Crowds without a license are skipped; ids are compared with equals, so
                        // equal Long values match even if they are different objects.
                        if (license != null && defaultLicense.getId().equals(license.getId())) {
                            return workforce;
                        }
                    }
                }
            }
            if(defaultWorkforce == null){
                logger.error("No workforces with enable crowd found");
                // Reached only when no workforce has an enabled crowd; the list is known to be
                // non-empty here, so get(0) cannot fail.
                defaultWorkforce = all.get(0);
            }
            return defaultWorkforce;
        }
    }

    /**
     * Returns the first workforce the repository finds with the fixed moderation name, or null
     * when there is none.
     */
    @Override
    @Transactional(readOnly = true)
    public Workforce getDefaultModerationWorkforce() {
        List<Workforce> workforces = repository.findByProperty("name", DEFAULT_MODERATION_WORKFORCE_NAME);
        if (CollectionUtils.isNotEmpty(workforces)) {
            return workforces.iterator().next();
        }
        return null;
    }

    @Override
    protected IGenericRepository<Workforce, Long> getRepository() {
        return repository;
    }

    /**
     * An empty runIds array returns an empty map without touching the repository. Otherwise each
     * run the repository maps to a workforce gets that workforce's license UUID list, and runs
     * without a mapping are absent.
     */
    @Override
    @Transactional(readOnly = true)
    public Map<Long, List<String>> getLicenseUUIDsForRuns(Long... runIds) {
        Map<Long, List<String>> result = new HashMap<Long, List<String>>();
        if (runIds.length > 0) {
            Map<Long, Workforce> workforceMap = repository.getByRunIds(runIds);
            for (Entry<Long, Workforce> entry : workforceMap.entrySet()) {
                Long runId = entry.getKey();
                Workforce workforce = entry.getValue();
                result.put(runId, workforce.getLicenseUUIDs());
            }
        }
        return result;
    }

    /**
     * Collects one driver id per crowd of each run's workforce. All crowds are included, not only
     * enabled ones, and repeated driver ids are kept. Each crowd is expected to carry a license
     * with an endpoint config.
     */
    @Override
    @Transactional(readOnly = true)
    public Map<Long, List<String>> getDriverIdsForRuns(Long... runIds) {
        Map<Long, List<String>> result = new HashMap<Long, List<String>>();
        if (runIds.length > 0) {
            Map<Long, Workforce> workforceMap = repository.getByRunIds(runIds);
            for (Entry<Long, Workforce> entry : workforceMap.entrySet()) {
                Long runId = entry.getKey();
                Workforce workforce = entry.getValue();
                List<String> driverIds = new ArrayList<String>();
                for (Crowd crowd : workforce.getCrowds()) {
                    String driverId = crowd.getLicense().getEndpointConfig().getDriverId();
                    driverIds.add(driverId);
                }
                result.put(runId, driverIds);
            }
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public Workforce getByUuid(String workforceUuid) {
        return repository.getByProperty("uuid", workforceUuid);
    }

    /**
     * A workforce without a UUID is new: it gets a generated UUID and is saved once. An existing
     * workforce is first saved and flushed with an empty data set, then saved again with its
     * original data set restored.
     */
    @Override
    public Workforce save(Workforce workforce) {
        if (workforce.getUuid() == null) {
        	String generateUUID = UUIDUtils.generateUUID();
        	workforce.setUuid(generateUUID);
        }
        else {
            // remove and store crowd config later
            Set<WorkforceData> data = workforce.getData();
            workforce.setData(new HashSet<WorkforceData>());
            workforce = super.save(workforce);
            // Flushing pushes the first save to the database before the data set is reattached for
            // the second save.
            repository.flush();
            workforce.setData(data);
        }
        return super.save(workforce);
    }

    /**
     * Reuses the batch lookup for a single run and gives null when the run has no workforce.
     */
    @Override
    @Transactional(readOnly = true)
    public Workforce getByRunId(Long runId) {
        Map<Long, Workforce> result = repository.getByRunIds(new Long[]{runId});
        return result.isEmpty() ? null : result.get(runId);
    }

    /**
     * True when at least one workforce uses the given rule as its distribution rule.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isRuleUsedInWorkforce(BusinessRule rule) {
        List<Workforce> workforces = repository.findByProperty("distributionRule", rule);
        return !workforces.isEmpty();
    }

    /**
     * Filters the repository's distributable candidates by crowd count. All crowds are counted, so
     * a workforce with two crowds is kept and one with a single crowd is dropped.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Workforce> getDistributableWorkforces(boolean sandbox) {
        List<Workforce> workforces = repository.getDistributableWorkforces(sandbox);
        List<Workforce> res = new ArrayList<>();
        for (Workforce workforce : workforces) {
            // only workforces with more than one crowd are distributable
            if(workforce.getCrowds().size() > 1){
                res.add(workforce);
            }
        }
        return res;
    }

    /**
     * Returns null when the run has no step description for the campaign or the step's workforce
     * UUID is blank; otherwise the lookup result, which can itself be null.
     */
    @Override
    @Transactional(readOnly = true)
    public Workforce getCompositeStepWorkforce(RunDescription runDescription, String campaignUUID) {
        StepDescription stepDescription = runDescription.getStepDescription(campaignUUID);
        if (stepDescription != null) {
            String workforceUUID = stepDescription.getWorkforceUUID();
            if (StringUtils.isNotBlank(workforceUUID)) {
                return getByUuid(workforceUUID);
            }
        }
        return null;
    }

    /**
     * Replaces expression by granted crowd property with appropriate workforce property.
     * @param criteria original criteria possibly containing expression
     * @return the criteria containing workforce ids in expected expression, or null if no workforce matches
     */
    @Override
    @Transactional(readOnly = true)
    public SimpleCriteriaBuilder changeCrowdCriteriaToWorkforceCriteria(SimpleCriteriaBuilder criteria) {
        // Crowd-level criterion that is rewritten. The conjunction form is checked first, so if it
        // is present any disjunction on the same name is left untouched.
        String expressionName = "description.workforce.data.crowd.id";
        boolean matchAll = false;
        List<Expression> expressions = null;
        // conjunction
        if (criteria.isContainsCriteria(expressionName)) {
            expressions = criteria.get(expressionName);
            // The crowd expression is removed so that only the replacement workforce-id criterion
            // below filters on crowds; the passed builder is modified in place.
            criteria.removeCriteriaByExpressionName(expressionName);
            matchAll = true;
        // disjunction
        } else if (criteria.isContainsDisjunction(expressionName)) {
            expressions = criteria.getDisjunction(expressionName);
            criteria.removeDisjunctionByExpressionName(expressionName);
            matchAll = false;
        }
        
        if (expressions != null) {
            // matchAll is true for the conjunction form and false for the disjunction form, and is
            // handed to the repository query that finds the matching workforce ids.
            List<Long> workforceIds = repository.getWorkforceIdsForCrowdCriteria(expressions, matchAll);
            if (workforceIds.isEmpty()) {
                // No matching workforce means the whole query can match nothing, which callers see
                // as a null result rather than a criteria builder.
                return null;
            }
            String newExpressionName = "description.workforce.id";
            // The ids are always added as a plain criterion, even when they came from a
            // disjunction.
            criteria.add(Expression.forName(newExpressionName).in(workforceIds.toArray()));
        }
        
        // When the crowd expression was absent, the criteria come back unchanged.
        return criteria;
    }

    /**
     * Resolves the campaign by UUID and delegates. A null campaign yields a configuration with
     * campaignSpecified false.
     */
    @Override
    @Transactional(readOnly = true)
    public TaskSubmissionConfiguration getSubmissionConfiguration(String campaignUuid, String workforceUuid) {
        Campaign campaign = campaignRepository.getByProperty("uuid", campaignUuid);
        return getCampaignSubmissionConfig(workforceUuid, campaign);
    }

    /**
     * Same as the UUID overload, but resolves the campaign by database id.
     */
    @Override
    @Transactional(readOnly = true)
    public TaskSubmissionConfiguration getSubmissionConfiguration(Long campaignId, String workforceUuid) {
        Campaign campaign = campaignRepository.getById(campaignId);
        return getCampaignSubmissionConfig(workforceUuid, campaign);
    }

    @Override
    @Transactional(readOnly = true)
    public TaskSubmissionConfiguration initializeSubmissionConfigIfCreatedWithoutCampaign(
            TaskSubmissionConfiguration submissionConfig, String campaignUuid) {
        // Read before any rebuild, so its UUID can be carried into the recomputed configuration.
        Workforce workforce = submissionConfig.getWorkforce();
        // A configuration built with a campaign is returned as it is. One built without a campaign
        // is rebuilt from the campaign UUID, which replaces its crowd prices and max assignments
        // with the campaign's.
        if (!submissionConfig.isCampaignSpecified()) {
            // if workforce is not specified we have to retrieve campaign configuration
            // to correctly compute default workforce if the former is missing
            if (workforce == null) {
                submissionConfig = getSubmissionConfiguration(campaignUuid, null);
            } else {
                submissionConfig = getSubmissionConfiguration(campaignUuid, workforce.getUuid());
            }
        }
        return submissionConfig;
    }

    /**
     * Runs with transactions not supported, so any surrounding transaction is suspended during the
     * call. The root step is the first step of a composite campaign or the campaign itself. Only a
     * human root puts the submission's workforce and prices on the run.
     */
    @Override
    @Transactional(propagation=Propagation.NOT_SUPPORTED)
    public void updateRootHumanStepDescription(RunDescription runDescription, Campaign campaign, 
            TaskSubmissionConfiguration submissionConfig) {
        Campaign stepCampaign = campaign;
        if (campaign.isComposite()) {
            stepCampaign = campaign.getFirstStep().getCampaign();
        }
        if (stepCampaign.isHuman()) {
            Workforce workforce = submissionConfig.getWorkforce();
            runDescription.setWorkforce(workforce);
            runDescription.setCrowdPrices(submissionConfig.getCrowdPrices());

            if (campaign.isComposite()) {
                Map<String, StepDescription> descriptions = campaign.getStepDescriptionMap();
                // Looked up by the first step's campaign UUID. A missing entry is logged and
                // replaced by a fresh description that is not inserted into the map.
                StepDescription stepDescription = descriptions.get(stepCampaign.getUuid());
                if (stepDescription == null) {
                    stepDescription = new StepDescription(stepCampaign.getUuid());
                    logger.warn("Root human step '{}' is not configured in BP campaign '{}'", stepCampaign.getUuid(),
                            campaign.getUuid());
                }
                stepDescription.setWorkforceUUID(workforce.getUuid());
                stepDescription.setCrowdPrices(submissionConfig.getCrowdPrices());
                logger.debug("Used workforce '{}' for first BP step of campaign '{}'",
                        workforce.getUuid(), campaign.getUuid());

                // The run receives the map obtained from the campaign after the root step entry
                // was updated.
                runDescription.setStepDescriptionMap(descriptions);
            }
        } else {
            // A non-human root leaves workforce selection to the campaign's own step description.
            runDescription.setStepDescription(campaign.getStepDescription());
            logger.debug("Used campaign '{}' step descriptions as is", campaign.getUuid());
        }
    }

    /**
     * Replaces each non-null workforce UUID that no longer resolves with the default workforce
     * UUID and clears that step's crowd prices in place. Returns true if at least one step
     * changed. Null UUIDs are left alone, and getDefaultConfig is called again for every replaced
     * step.
     */
    @Override
    public boolean switchToDefaultWorkforceIfRequired(Iterable<StepDescription> stepDescriptions) {
        boolean res = false;
        for (StepDescription sd : stepDescriptions) {
            Workforce workforce = getByUuid(sd.getWorkforceUUID());
            if (workforce == null && sd.getWorkforceUUID() != null) {
                String defaultUuid = getDefaultConfig().getUuid();
                logger.debug("Switched non-existing workforce {} to default {}", sd.getWorkforceUUID(), defaultUuid);
                sd.setWorkforceUUID(defaultUuid);
                // new workforce -> new prices required
                if (!org.springframework.util.CollectionUtils.isEmpty(sd.getCrowdPrices())) {
                    sd.getCrowdPrices().clear();
                }
                res = true;
            }
        }
        return res;
    }

    /**
     * Gets all relevant information related to task submission. First all configurations default to campaign
     * and workforce from there. If non-null workforce uuid is specified and it exists, it is prioritized.
     *
     * If a workforce is specified, configured crowd prices are kept only for crowds of that workforce.
     *
     * @param workforceUuid unique identifier of {@link Workforce}, may be null if default one should be used
     * @param campaign the {@link Campaign} to take the configuration from, may be null
     * @return submission configuration
     */
    private TaskSubmissionConfiguration getCampaignSubmissionConfig(String workforceUuid, Campaign campaign) {
        // all the below is useful only to determine consistency of user config -> default to campaign
        Workforce workforce = null;
        // Defaults used when the campaign is null or its root step is not human: no workforce, no
        // prices and one assignment.
        Set<CrowdPrice> crowdPrices = new HashSet<>();
        int maxAssignments = 1;
        if (campaign != null) {
            if (campaign.isComposite()) {
                Campaign firstStep = campaign.getFirstStep().getCampaign();
                if (firstStep.isHuman()) {
                    // The composite campaign's description for its first step wins. Without one,
                    // the first step's own question configuration is used and a warning is logged.
                    StepDescription firstStepDescription = campaign.getStepDescription(firstStep.getUuid());
                    if (firstStepDescription == null) {
                        logger.warn("Campaign '{}' first human step is not configured", campaign.getUuid());
                        workforce = firstStep.getQuestion().getWorkforce();
                        crowdPrices = firstStep.getQuestion().getCrowdPrices();
                    } else {
                        workforce = getByUuid(firstStepDescription.getWorkforceUUID());
                        crowdPrices = firstStepDescription.getCrowdPrices();
                    }
                    // Max assignments come from the composite campaign's question, not the first
                    // step's. checkedCast throws IllegalArgumentException if the long does not fit
                    // in an int.
                    maxAssignments = Ints.checkedCast(campaign.getQuestion().getMaxAssignments());
                }
            } else if (campaign.isHuman()) {
                workforce = campaign.getQuestion().getWorkforce();
                crowdPrices = campaign.getQuestion().getCrowdPrices();
                maxAssignments = Ints.checkedCast(campaign.getQuestion().getMaxAssignments());
            }
        }

        // get the workforce specified by the user
        Workforce specifiedWorkforce = getByUuid(workforceUuid);
        // Example: campaign prices exist for crowds 1, 2 and 3, and the specified workforce has
        // crowds 1 and 3. Prices for 1 and 3 are kept, and crowd 2 is logged and dropped.
        if (specifiedWorkforce != null) {
            // crowd prices
            Set<CrowdPrice> configuredPrices = new HashSet<>();
            for (CrowdPrice crowdPrice : crowdPrices) {
                // It may be possible that configured crowd prices registered for all other crowds
                // that can not be a part of progressive dorsadex campaigns. In order to avoid that we need to 
                // check whether configured crowd price fits user specified workforce or not.
                if (specifiedWorkforce.getCrowdById(crowdPrice.getCrowdId()) != null) {
                    configuredPrices.add(crowdPrice);
                } else {
                    // Only reachable with a non-null campaign, since prices start empty when there
                    // is no campaign and this loop then never runs.
                    logger.warn("Specified workforce '{}' misses configured price for crowd '{}' (campaign {})",
                        workforceUuid, crowdPrice.getCrowdId(), campaign.getUuid());
                }
            }
            // priority to user specified config
            crowdPrices = configuredPrices;
            workforce = specifiedWorkforce;
        } else {
            // there is no specified workforce, so we need to use the one from campaign - UI-defined
            if (workforceUuid != null) {
                // A non-null UUID that resolves to nothing is rejected; only a null UUID falls
                // back to the campaign's workforce.
                throw new IllegalArgumentException("Passed workforce UUID '" + workforceUuid + "' is not recognized");
            }
        }

        TaskSubmissionConfiguration res = new TaskSubmissionConfiguration(workforce, crowdPrices, maxAssignments);
        // initializeSubmissionConfigIfCreatedWithoutCampaign reads this flag to decide whether to
        // rebuild the configuration.
        boolean campaignSpecified = campaign != null;
        res.setCampaignSpecified(campaignSpecified);
        return res;
    }

}
