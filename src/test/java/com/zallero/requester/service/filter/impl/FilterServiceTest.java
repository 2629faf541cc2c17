/*
 * Saves two campaigns and one run whose titles carry a random suffix, then checks what a range of
 * filters select: a date filter, a predefined time filter, a text filter, a saved filter copied
 * with copyFilters and round-tripped through base64 JSON, and a quick filter on runs. Each
 * filter's restrictions are added to a SimpleCriteriaBuilder through FilterHelperUtil with the
 * "GMT" zone, and the matched titles or ids are compared. A user is signed in before each test and
 * the security context is cleared after it. The campaigns helper limits every campaign query to
 * titles containing the suffix, so rows from other tests do not change the counts.
 */
package com.zallero.requester.service.filter.impl;

import com.zallero.RequesterApplication;
import com.zallero.requester.service.test.FruitTasks;
import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.junit4.SpringRunner;

import com.dorsadex.service.filter.FilterFactory;
import com.zallero.account.model.Filter;
import com.zallero.account.model.FilterItem;
import com.zallero.account.model.User;
import com.zallero.account.model.enums.FilterItemConditions;
import com.zallero.account.model.enums.FilterItemTypeEnum;
import com.zallero.account.model.enums.FilterTypeEnum;
import com.zallero.mturk.string.utils.StringUtils;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.repository.SimpleCriteriaBuilder.Expression;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.CampaignStatus;
import com.zallero.requester.model.enums.CampaignType;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.filter.IFilterService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.utils.FilterHelperUtil;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class FilterServiceTest {

    @Autowired
    private FruitTasks fruitTasks;

    @Autowired
    private ICampaignService campaignService;
    @Autowired
    private IRunService runService;
    @Autowired
    private IFilterService filterService;
    @Autowired
    private FilterFactory filterFactory;
    @Autowired
    private FilterHelperUtil filterHelperUtil;

    /**
     * JUnit 4 creates a new instance for each test method, so each test gets its own
     * eight-character suffix to tell its rows apart.
     */
    private final String suffix = UUID.randomUUID().toString().substring(0, 8);

    private User user;

    @Before
    public void signIn() {
        // The signed-in user supplies the owner name for new filters, the user for getFilters and
        // the username for the run query.
        user = fruitTasks.signIn("filterer");
    }

    @After
    public void signOut() {
        // Clearing the context keeps the signed-in user from leaking into later tests that share
        // the same thread.
        SecurityContextHolder.clearContext();
    }

    @Test
    public void dateCopiedAndQuickFiltersSelectWhatTheySay() {
        saveCampaign("Vineyard" + suffix + " north");
        saveCampaign("Orchard" + suffix + " south");
        // The filter text uses the same MM/dd/yyyy form, so both campaigns created just now match
        // "created:" plus today, while "created:01/01/2000" matches neither.
        String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());

        assertEquals(2, campaigns(filterFactory.createFilter("created:" + today, FilterTypeEnum.Campaign)).size());
        assertEquals(0, campaigns(filterFactory.createFilter("created:01/01/2000", FilterTypeEnum.Campaign)).size());
        // The predefined time filters are searched by name, and get() throws if none is named
        // "Last 30 days", which fails the test.
        Filter last30Days = filterFactory.createTimeFilters(FilterTypeEnum.Campaign, FilterTypeEnum.Campaign.getPredefinedFilterColumnName())
                .stream().filter(f -> "Last 30 days".equals(f.getName())).findFirst().get();
        assertEquals(2, campaigns(last30Days).size());
        // A bare text filter matches only the title containing "Vineyard" plus the suffix, so the
        // "Orchard" campaign is excluded.
        assertEquals(Collections.singletonList("Vineyard" + suffix + " north"),
                campaigns(filterFactory.createFilter("Vineyard" + suffix, FilterTypeEnum.Campaign)));

        Filter orchards = filterFactory.createFilter(FilterTypeEnum.Campaign, user.getUsername());
        orchards.setName("Orchards " + suffix);
        // The like value is wrapped in double quotes, and the assertions below expect it to select
        // only the "Orchard" campaign.
        orchards.addFilterItem(new FilterItem("title", FilterItemTypeEnum.STRING, String.class.getName(), FilterItemConditions.like, "\"Orchard" + suffix + "\""));
        // save returns the stored filter with its id, and the test expects the copy to be named
        // with the plain "copy_" prefix before the original name.
        filterService.copyFilters(Collections.singletonList(filterService.save(orchards).getId()),
                new StringUtils.PrefixConfig("copy_", "copy%d_", "^copy(\\d+)_"));
        Filter copy = filterService.getFilters(user, FilterTypeEnum.Campaign, "copy_Orchards " + suffix).get(0);
        // The copy is reloaded with its subgroups and their filter items fetched, because
        // campaigns() and toBase64 both read those items.
        copy = filterService.getByIdEager(copy.getId(), "subgroups.filterItems");
        assertEquals(Collections.singletonList("Orchard" + suffix + " south"), campaigns(copy));
        // Encoding the copy to base64 and decoding it again must give a filter that selects the
        // same single campaign.
        assertEquals(Collections.singletonList("Orchard" + suffix + " south"),
                campaigns(filterHelperUtil.fromBase64Json(filterHelperUtil.toBase64(copy))));

        Run run = new Run();
        run.setUuid(UUID.randomUUID().toString());
        run.setTitle("Sort pears" + suffix);
        run.setStatus(RunStatusEnum.DRAFT);
        run.setStartDate(new Date());
        Long runId = runService.save(run).getId();
        SimpleCriteriaBuilder runs = SimpleCriteriaBuilder.getInstance();
        // This builder starts empty, with no suffix restriction, so only the "pears" text plus the
        // suffix keeps other runs out and the result is exactly this run's id.
        filterHelperUtil.addRestrictionsFromFilterToCriteriaBuilder(runs, filterFactory.createQuickFilter(FilterTypeEnum.Task, "pears" + suffix), "GMT");
        assertEquals(Collections.singletonList(runId), runService.getFilteredItems(runs, user.getUsername(), "GMT").stream()
                .map(Run::getId).collect(Collectors.toList()));
    }

    /**
     * Each campaign gets the current time as its creation date, which is what makes the date and
     * "Last 30 days" filters match both.
     */
    private void saveCampaign(String title) {
        Campaign campaign = new Campaign();
        campaign.setTitle(title);
        campaign.setType(CampaignType.SINGLE);
        campaign.setStatus(CampaignStatus.ACTIVE);
        campaign.setCreatioDate(new Date());
        campaignService.save(campaign);
    }

    private List<String> campaigns(Filter filter) {
        // Starting from the title-like-suffix restriction and then adding the filter's own
        // restrictions means a filter can only narrow the two campaigns this test saved; the
        // matched titles are returned.
        SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance().add(Expression.forName("title").like(suffix));
        filterHelperUtil.addRestrictionsFromFilterToCriteriaBuilder(criteria, filter, "GMT");
        return campaignService.findByCriteria(criteria).stream().map(Campaign::getTitle).collect(Collectors.toList());
    }
}
