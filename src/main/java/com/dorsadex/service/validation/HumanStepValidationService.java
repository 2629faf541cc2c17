/*
 * Read-only transactional checks that collect the campaigns whose human steps have no workforce,
 * or whose workforce has an enabled crowd with a license that is not available for usage. A run is
 * checked through its description's step map. A campaign is checked either on its own, or, when
 * composite, through its own step map, falling back to its non-deleted campaign maps when that map
 * is empty. Step-map checks find each step's campaign by UUID and its workforce by the step's
 * workforce UUID, while campaign checks read the workforce from the campaign's question. Results
 * are HashSets, so equal campaigns appear once.
 */
package com.dorsadex.service.validation;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.StepDescription;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.mes.IWorkforceService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.dorsadex.model.mes.Workforce;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class HumanStepValidationService {
    private static final Logger logger = LoggerFactory.getLogger(HumanStepValidationService.class);

    @Autowired
    private IRunService runService;

    @Autowired
    private IWorkforceService workforceService;

    @Autowired
    private ICampaignService campaignService;

    /**
     * Checks the human steps described in the run with the given id.
     *
     * @return Campaigns of steps whose workforce is missing or has a non-usable license.
     */
    @Transactional(readOnly = true)
    public Collection<Campaign> findInstanceStepsWithCrowdConfig(long runId) {
        Run run = runService.getById(runId);
        // The run must have a description; its step map is checked as is, and non-human steps in
        // it always pass.
        Map<String, StepDescription> stepDescriptionIndex = run.getDescription().getStepDescriptionMap();

        return findStepsWithNonUsableLicense(stepDescriptionIndex);
    }

    /**
     * Checks the human steps of the BP with the given id.
     *
     * @return Campaigns of steps whose workforce is missing or has a non-usable license.
     */
    @Transactional(readOnly = true)
    public Collection<Campaign> findDefinitionStepsWithInvalidCrowdConfig(long campaignId) {
        Campaign process = campaignService.getById(campaignId);
        final Collection<Campaign> invalidLicenseHolders;

        // Composite campaigns are checked step by step; any other campaign is checked alone, using
        // the workforce on its own question.
        if (process.isComposite()) {
            invalidLicenseHolders = getInvalidLicensesForCompositeCampaign(process);
        } else {
            invalidLicenseHolders = getInvalidLicensesForSingleCampaign(process);
        }

        return invalidLicenseHolders;
    }

    /**
     * Steps whose campaign UUID resolves to no campaign are logged and skipped, and each remaining
     * step campaign that fails validateStepWorkforce is collected. For example, three steps where
     * one UUID is unknown and one human step has no workforce yield a set holding one campaign.
     */
    private Collection<Campaign> findStepsWithNonUsableLicense(Map<String, StepDescription> stepDescriptionIndex) {
        // A set, so a campaign reached through several failing steps is reported once when
        // Campaign equality treats the lookups as equal.
        Set<Campaign> stepCampaignsWithInvalidLicenses = new HashSet<>();

        Collection<StepDescription> stepDescriptions = stepDescriptionIndex.values();

        for (StepDescription stepDescription : stepDescriptions) {
            String campaignUuid = stepDescription.getCampaignUUID();
            Campaign stepCampaign = campaignService.getByUUID(campaignUuid);

            if (stepCampaign == null) {
                logger.warn("Found non-existing step campaign UUID '{}'", campaignUuid);
                continue;
            }

            boolean validWorkforce = validateStepWorkforce(stepDescription, stepCampaign);

            if (!validWorkforce) {
                stepCampaignsWithInvalidLicenses.add(stepCampaign);
            }
        }

        return stepCampaignsWithInvalidLicenses;
    }

    /**
     * Non-human step campaigns pass without a workforce lookup; for human ones the workforce comes
     * from the step description's UUID rather than the campaign, so one campaign can pass in one
     * step and fail in another.
     */
    private boolean validateStepWorkforce(StepDescription stepDescription, Campaign stepCampaign) {
        boolean validWorkforce = true;

        if (stepCampaign.isHuman()) {
            String workforceUuid = stepDescription.getWorkforceUUID();
            Workforce workforce = workforceService.getByUuid(workforceUuid);

            validWorkforce = validateWorkforce(workforce);
        }

        return validWorkforce;
    }

    /**
     * Returns either an empty set or a set holding only the given campaign.
     */
    private Collection<Campaign> getInvalidLicensesForSingleCampaign(Campaign campaign) {
        Collection<Campaign> invalidLicenseHolders = new HashSet<>();

        if (!validateCampaignLicense(campaign)) {
            invalidLicenseHolders.add(campaign);
        }

        return invalidLicenseHolders;
    }

    private Collection<Campaign> getInvalidLicensesForCompositeCampaign(Campaign compositeCampaign) {
        Collection<Campaign> invalidLicenseHolders = new HashSet<>();

        Map<String, StepDescription> stepDescriptionIndex = compositeCampaign.getStepDescriptionMap();
        // An empty step map triggers a fallback that checks each non-deleted child campaign
        // through its question's workforce instead of per-step workforce UUIDs.
        if (stepDescriptionIndex.isEmpty()) {
            logger.warn("Latest BP {} step configuration is not present in stepDescription field", compositeCampaign.getId());

            Iterable<CampaignMap> campaignMaps = compositeCampaign.getNonDeletedCampaignMaps();

            for (CampaignMap campaignMap : campaignMaps) {
                Campaign childCampaign = campaignMap.getCampaign();

                if (!validateCampaignLicense(childCampaign)) {
                    invalidLicenseHolders.add(childCampaign);
                }
            }
        } else {
            // Replaces the empty set created above with the step-map result.
            invalidLicenseHolders = findStepsWithNonUsableLicense(stepDescriptionIndex);
        }

        return invalidLicenseHolders;
    }

    /**
     * Non-human campaigns always pass; for human ones the workforce is read through the question,
     * which therefore has to be present.
     */
    private boolean validateCampaignLicense(Campaign childCampaign) {
        if (childCampaign.isHuman()) {
            Workforce workforce = childCampaign.getQuestion().getWorkforce();

            return validateWorkforce(workforce);
        }

        return true;
    }

    private boolean validateWorkforce(Workforce workforce) {
        // A missing workforce counts as invalid.
        if (workforce == null) {
            return false;
        }

        // Valid only when every enabled crowd's license is available for usage; a workforce with
        // no enabled crowds passes, because allMatch on an empty stream is true.
        return workforce.getEnabledCrowds().stream()
                .allMatch(c -> c.getLicense().isAvailableForUsage());
    }
}
