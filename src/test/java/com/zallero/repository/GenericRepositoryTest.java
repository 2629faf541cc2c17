/*
 * Integration test, against the full Spring Boot application and its database, of how
 * SimpleCriteriaBuilder conditions, groups, joins, orders and paging turn into campaign queries
 * through findAll and getCountByCriteria. Each run marks its three campaigns and three runs with a
 * random UUID, and every query starts from byTag, so rows from other tests or earlier runs never
 * enter the results. B and C name A as their moderation campaign, A owns two runs and C one. Those
 * links give the association, join and collection cases their expected answers.
 */
package com.zallero.repository;

import com.zallero.RequesterApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallero.dorsadex.repository.campaign.ICampaignRepository;
import com.zallero.dorsadex.repository.run.IRunRepository;
import com.zallero.repository.SimpleCriteriaBuilder.Expression;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.ChainVersion;
import com.zallero.requester.model.Run;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.hibernate.Hibernate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class GenericRepositoryTest {

    @Autowired
    private ICampaignRepository campaignRepository;

    @Autowired
    private IRunRepository runRepository;

    @Test
    public void criteriaBuilderRulesSelectCountAndPageCampaigns() {
        String tag = UUID.randomUUID().toString();
        // Data: A has ratio 1 and is active, last in chain and described; B has ratio 5, is
        // inactive, not last in chain and has no description; C has ratio 9 and is active and last
        // in chain.
        Campaign a = campaign("A-" + tag, "alpha", 1, true, true, null);
        Campaign b = campaign("B-" + tag, null, 5, false, false, a);
        Campaign c = campaign("C-" + tag, "gamma", 9, true, true, a);
        run("run1-" + tag, a);
        run("run2-" + tag, a);
        run("run3-" + tag, c);

        // like without a wildcard matches the value anywhere; count agrees with the list
        assertEquals(3, campaignRepository.getCountByCriteria(byTag(tag)));
        // The titles begin with A-, B- and C-, so ascending title order is a, b, c.
        assertEquals(titles(a, b, c), titles(campaignRepository.findAll(byTag(tag).addOrder(Expression.forName("title")))));

        // conditions: eq on an embedded component path, in with a collection argument, empty in, between, isNull
        assertEquals(titles(b), titles(campaignRepository.findAll(byTag(tag).add(Expression.forName("version.lastInChain").eq(false)))));
        assertEquals(titles(a, c), titles(campaignRepository.findAll(byTag(tag)
                .add(Expression.forName("title").in(Arrays.asList(a.getTitle(), c.getTitle())))
                .addOrder(Expression.forName("title")))));
        // An empty in-list matches no rows and counts as 0, rather than failing or matching
        // everything.
        assertEquals(0, campaignRepository.getCountByCriteria(byTag(tag).add(Expression.forName("title").in(Collections.emptyList()))));
        // Ratios 5 and 9 fall within 2..9, so the upper bound is inclusive, while A's ratio of 1
        // is outside.
        assertEquals(titles(b, c), titles(campaignRepository.findAll(byTag(tag)
                .add(Expression.forName("goldRatio").between(2, 9)).addOrder(Expression.forName("title")))));
        // B is the only campaign created with a null description.
        assertEquals(titles(b), titles(campaignRepository.findAll(byTag(tag).add(Expression.forName("description").isNull()))));

        // expressions of one group are ORed, groups are ANDed with each other
        SimpleCriteriaBuilder groups = byTag(tag)
                .addDisjunction("ratio", Expression.forName("goldRatio").eq(1))
                .addDisjunction("ratio", Expression.forName("goldRatio").eq(5))
                .addDisjunction("other", Expression.forName("description").isNull())
                .addDisjunction("other", Expression.forName("goldRatio").eq(9));
        // Trace: the ratio group (1 or 5) keeps A and B, the other group (null description or
        // ratio 9) keeps B and C, and ANDing the two leaves B.
        assertEquals(titles(b), titles(campaignRepository.findAll(groups)));

        // expressions sharing a conjunction group inside a disjunction are ANDed
        Expression ratioOne = Expression.forName("goldRatio").eq(1);
        // Trace: ratio 1 AND inactive matches nothing because A is active, so the OR with ratio 9
        // leaves only C.
        ratioOne.setConjunctionGroup("x");
        Expression inactive = Expression.forName("active").eq(false);
        inactive.setConjunctionGroup("x");
        // The or() calls build one disjunction, and inside it the two expressions of group x form
        // a single AND term.
        SimpleCriteriaBuilder conjunction = byTag(tag).or(ratioOne).or(inactive).or(Expression.forName("goldRatio").eq(9));
        assertEquals(titles(c), titles(campaignRepository.findAll(conjunction)));

        // a dotted path joins the association; the order applies descending
        assertEquals(titles(c, b), titles(campaignRepository.findAll(byTag(tag)
                .add(Expression.forName("moderationCampaign.title").eq(a.getTitle()))
                .addOrder(Expression.forName("title").order(SimpleCriteriaBuilder.Order.DESCENDING)))));

        // a joined association is loaded with the entity
        Campaign joined = campaignRepository.findAll(byTag(tag).join("moderationCampaign")
                .add(Expression.forName("title").eq(b.getTitle()))).get(0);
        // isInitialized proves that the association was fetched with the row and is not an
        // unloaded proxy.
        assertTrue(Hibernate.isInitialized(joined.getModerationCampaign()));
        assertEquals(a.getTitle(), joined.getModerationCampaign().getTitle());

        // a path through a collection gives each root once, in counts and in pages
        SimpleCriteriaBuilder withRuns = byTag(tag).add(Expression.forName("runs.title").like("run"))
                .addOrder(Expression.forName("title"));
        // A matches through two runs but appears once in the list.
        assertEquals(titles(a, c), titles(campaignRepository.findAll(withRuns)));
        // The count is of distinct campaigns, 2, not of the three joined run rows.
        assertEquals(2, campaignRepository.getCountByCriteria(withRuns));
        // clone leaves withRuns untouched. Paging counts distinct campaigns, so offset 1 with
        // limit 1 skips A and yields C; counting joined rows would have landed on A's second run.
        assertEquals(titles(c), titles(campaignRepository.findAll(withRuns.clone().setFirstResult(1).setLimit(1))));

        // paging without collection joins
        assertEquals(titles(b), titles(campaignRepository.findAll(byTag(tag)
                .addOrder(Expression.forName("goldRatio")).setFirstResult(1).setLimit(1))));
    }

    /**
     * like without a wildcard matches any title containing the tag. The query cache is off so each
     * query reads the rows this test has just written.
     */
    private static SimpleCriteriaBuilder byTag(String tag) {
        return SimpleCriteriaBuilder.getInstance().add(Expression.forName("title").like(tag)).withQueryCache(false);
    }

    /**
     * The campaign is persisted through the repository, and the stored entity is returned.
     * lastInChain lives on a ChainVersion, which the version.lastInChain path reaches as a
     * component.
     */
    private Campaign campaign(String title, String description, int goldRatio, boolean active, boolean lastInChain,
            Campaign moderationCampaign) {
        Campaign campaign = new Campaign();
        campaign.setTitle(title);
        campaign.setUuid(UUID.randomUUID().toString());
        campaign.setDescription(description);
        campaign.setGoldRatio(goldRatio);
        campaign.setActive(active);
        ChainVersion version = new ChainVersion();
        version.setLastInChain(lastInChain);
        campaign.setVersion(version);
        campaign.setModerationCampaign(moderationCampaign);
        return campaignRepository.create(campaign);
    }

    /**
     * The run's link to its campaign is what the runs.title path follows.
     */
    private void run(String title, Campaign campaign) {
        Run run = new Run();
        run.setTitle(title);
        run.setUuid(UUID.randomUUID().toString());
        run.setCampaign(campaign);
        runRepository.create(run);
    }

    private static List<String> titles(Campaign... campaigns) {
        return titles(Arrays.asList(campaigns));
    }

    /**
     * The titles keep the query's order, so assertions check order as well as membership.
     */
    private static List<String> titles(List<Campaign> campaigns) {
        List<String> titles = new ArrayList<>();
        for (Campaign campaign : campaigns) {
            titles.add(campaign.getTitle());
        }
        return titles;
    }
}
