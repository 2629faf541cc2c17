/*
 * Checks the run queries that the campaign service answers for one campaign. Two campaigns are
 * saved, and runs are created against them through the run repository. The service is then asked
 * whether the campaign has sandbox or live runs, which root run is the latest, and which campaign
 * titles belong to a set of run UUIDs. The second campaign and its live run are there so that any
 * query that ignored its campaign or environment parameter would fail.
 */
package com.zallero.dorsadex.repository.campaign.impl;

import com.zallero.RequesterApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zallero.dorsadex.repository.run.IRunRepository;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.ChainVersion;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.campaign.ICampaignService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class CampaignRepositoryTest {

    @Autowired
    private ICampaignService campaignService;

    @Autowired
    private IRunRepository runRepository;

    /**
     * Both campaigns get random titles, so rows left by earlier runs against the same database
     * cannot match these queries.
     */
    @Test
    public void runQueriesByNamedParametersAnswerForTheCampaign() {
        Campaign campaign = campaign("runs-" + UUID.randomUUID());
        Campaign other = campaign("other-" + UUID.randomUUID());
        // With no runs yet, there is no root run UUID (null) and no sandbox run.
        assertNull(campaignService.getLastRootRunUuid(campaign.getId()));
        assertFalse(campaignService.hasRunsOnEnvironment(campaign.getId(), true));

        // The root run has a null root UUID; the child points at the root; the other campaign's
        // run is live, not sandbox.
        Run root = run(campaign, true, null);
        Run child = run(campaign, true, root.getUuid());
        Run otherRun = run(other, false, null);

        // the environment flag is bound as a parameter: only sandbox runs exist for the campaign
        assertTrue(campaignService.hasRunsOnEnvironment(campaign.getId(), true));
        // Only sandbox runs exist for this campaign, and the other campaign's live run must not
        // count here.
        assertFalse(campaignService.hasRunsOnEnvironment(campaign.getId(), false));

        // a run with a foreign root is not a root run; a run that is its own root is
        assertEquals(root.getUuid(), campaignService.getLastRootRunUuid(campaign.getId()));
        // This run sets its root UUID to its own UUID and is created after the first root, so the
        // assertion below expects it to replace that root as the answer.
        Run ownRoot = new Run();
        ownRoot.setUuid(UUID.randomUUID().toString());
        ownRoot.setRootRunUUID(ownRoot.getUuid());
        ownRoot.setCampaign(campaign);
        runRepository.create(ownRoot);
        assertEquals(ownRoot.getUuid(), campaignService.getLastRootRunUuid(campaign.getId()));

        // titles by run UUID for a parameter list; unknown UUIDs are left out
        Map<String, String> expected = new HashMap<>();
        expected.put(root.getUuid(), campaign.getTitle());
        expected.put(child.getUuid(), campaign.getTitle());
        expected.put(otherRun.getUuid(), other.getTitle());
        // Four UUIDs go in, one of them unknown, so the map expected back has three entries; the
        // two runs of one campaign both map to its title.
        assertEquals(expected, campaignService.findCampaignTitlesByRunUUIDs(root.getUuid(), child.getUuid(),
                otherRun.getUuid(), UUID.randomUUID().toString()));
        // An empty argument list yields an empty map, not null and not an exception.
        assertTrue(campaignService.findCampaignTitlesByRunUUIDs().isEmpty());
    }

    /**
     * Saves through the service and returns the saved instance, whose id the queries use; the
     * empty ChainVersion is the only version it gets.
     */
    private Campaign campaign(String title) {
        Campaign campaign = new Campaign();
        campaign.setTitle(title);
        campaign.setVersion(new ChainVersion());
        return campaignService.save(campaign);
    }

    /**
     * Creates the run with a fresh UUID and returns the repository's result, so later lookups use
     * what was stored.
     */
    private Run run(Campaign campaign, boolean sandbox, String rootRunUuid) {
        Run run = new Run();
        run.setUuid(UUID.randomUUID().toString());
        run.setSandboxInd(sandbox);
        run.setRootRunUUID(rootRunUuid);
        run.setCampaign(campaign);
        return runRepository.create(run);
    }
}
