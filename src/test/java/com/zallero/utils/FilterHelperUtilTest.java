/*
 * Integration tests that build a data store filter, either from a search query or from a hand-made
 * item, and turn it into restrictions on a criteria builder with the GMT time zone. Every query
 * also restricts the name to contain the instance's random suffix, so only data stores created by
 * the current test can match. createDataStore creates each store from a small in-memory file
 * through the data store service and returns its name.
 */
package com.zallero.utils;

import com.zallero.RequesterApplication;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

import com.dorsadex.service.filter.FilterFactory;
import com.zallero.account.model.Filter;
import com.zallero.account.model.FilterItem;
import com.zallero.account.model.enums.FilterItemConditions;
import com.zallero.account.model.enums.FilterItemTypeEnum;
import com.zallero.account.model.enums.FilterTypeEnum;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.repository.SimpleCriteriaBuilder.Expression;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.enums.ExternalDataStoreType;
import com.zallero.requester.service.audit.DataStoreAuditContext;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.datastore.dto.ExternalDataStoreContextDTO;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class FilterHelperUtilTest {

    @Autowired
    private FilterFactory filterFactory;

    @Autowired
    private FilterHelperUtil filterHelperUtil;

    @Autowired
    private IExternalDataStoreService dataStoreService;

    /**
     * JUnit creates a new instance for each test, so every test gets its own suffix and sees only
     * its own stores.
     */
    private final String suffix = UUID.randomUUID().toString().substring(0, 8);

    @Test
    public void searchQueryBecomesCriteriaThatSelectDataStores() throws Exception {
        String first = createDataStore("flt_first_" + suffix);
        String second = createDataStore("flt_second_" + suffix);
        // Today's date is formatted as MM/dd/yyyy, the form the created: tag is given in the query
        // below.
        String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());

        assertEquals(Collections.singletonList(first), search("name:flt_first_" + suffix));
        // Tag names ignore case, enum values are matched by their upper-case name; any item may hold.
        assertEquals(Collections.singletonList(first), search("NAME:flt_first_" + suffix));
        // The name item matches only the first store and the type item matches both, so both are
        // returned, which shows that any one item is enough.
        assertEquals(Arrays.asList(first, second), search("name:flt_first_" + suffix + " type:common"));
        // A date covers the whole day.
        assertEquals(Arrays.asList(first, second), search("created:" + today));
        // No store created by this test dates from that day, so the result is empty.
        assertEquals(Collections.emptyList(), search("created:01/01/2000"));
    }

    @Test
    public void aRawSqlConditionWithADoubleQuotedLiteralSelectsItsDataStore() throws Exception {
        String first = createDataStore("flt_raw_" + suffix);
        // The second store matches the suffix restriction, so the raw condition alone must exclude
        // it.
        createDataStore("flt_other_" + suffix);
        Filter filter = filterFactory.createFilter(FilterTypeEnum.DataStores);
        // The rawSql condition contains an {alias} placeholder and compares the name with a
        // double-quoted literal.
        filter.addFilterItem(new FilterItem("name", FilterItemTypeEnum.STRING, "java.lang.String",
                FilterItemConditions.rawSql, "{alias}.name = \"" + first + "\""));
        // No ordering is added because exactly one store is expected.
        SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance().add(Expression.forName("name").like(suffix));
        filterHelperUtil.addRestrictionsFromFilterToCriteriaBuilder(criteria, filter, "GMT");
        assertEquals(Collections.singletonList(first),
                dataStoreService.getItems(criteria).stream().map(ExternalDataStore::getName).collect(Collectors.toList()));
    }

    private List<String> search(String query) {
        Filter filter = filterFactory.createFilter(query, FilterTypeEnum.DataStores);
        // Sorting by name makes flt_first_ come before flt_second_, so the expected lists can be
        // compared in order.
        SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance().add(Expression.forName("name").like(suffix))
                .addOrder(Expression.forName("name"));
        filterHelperUtil.addRestrictionsFromFilterToCriteriaBuilder(criteria, filter, "GMT");
        return dataStoreService.getItems(criteria).stream().map(ExternalDataStore::getName).collect(Collectors.toList());
    }

    /**
     * Creates a COMMON store from a two-line text stream with a system audit context and returns
     * its name for the assertions.
     */
    private String createDataStore(String name) throws Exception {
        return dataStoreService.createDataStoreFromFile(ExternalDataStoreContextDTO.newBuilder()
                .dataStoreName(name)
                .externalDataStoreType(ExternalDataStoreType.COMMON)
                .fileResource(new ByteArrayInputStream("label\nred\n".getBytes(StandardCharsets.UTF_8)))
                .auditContext(new DataStoreAuditContext(DataStoreAuditContext.DEFAULT_SYSTEM_USER, "import"))
                .build()).getName();
    }
}
