/*
 * Integration tests that run in the full Spring Boot application context and exercise external
 * data stores built from CSV text: reading records back, inserting, updating and deleting with
 * archiving, copying, column selection with filters, and typed columns. Most tests first import a
 * store through createFromCsv, which wraps the CSV in an in-memory UTF-8 stream and passes it with
 * a system-user audit context to createDataStoreFromFile. Every store name ends in eight
 * characters of a random UUID, so stores from different tests or runs in the same database never
 * share a name. No test relies on another test having run first.
 */
package com.zallero.requester.service.datastore.impl;

import com.zallero.RequesterApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.repository.SimpleCriteriaBuilder.Expression;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.enums.DataStoreColumnType;
import com.zallero.requester.model.enums.ExternalDataStoreType;
import com.zallero.requester.service.answer.IAnswerService;
import com.zallero.requester.service.audit.DataStoreAuditContext;
import com.zallero.requester.service.datastore.ICreateDataStoreService;
import com.zallero.requester.service.datastore.IDataStoreSelectionService;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.datastore.ITrainingSetService;
import com.zallero.requester.service.datastore.dto.ExternalDataStoreContextDTO;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class ExternalDataStoreServiceTest {

    /**
     * The tests expect three rows from this text, so the blank line between GBP and JPY must not
     * become a record.
     */
    private static final String RATES_CSV = "code,name,rate\nEUR,Euro,1.08\nGBP,Pound Sterling,1.27\n\nJPY,Yen,0.0067\n";

    /**
     * Header order of RATES_CSV; the tests compare it with getColumnNames, so the store must keep
     * the columns in this order.
     */
    private static final String[] COLUMNS = {"code", "name", "rate"};

    @Autowired
    private IExternalDataStoreService dataStoreService;

    @Autowired
    private IDataStoreSelectionService selectionService;

    @Autowired
    private ICreateDataStoreService createDataStoreService;

    @Autowired
    private ITrainingSetService trainingSetService;

    @Autowired
    private IAnswerService answerService;

    @Test
    public void createsDataStoreFromCsvAndReadsItsRecordsBack() throws Exception {
        String name = "rates_" + UUID.randomUUID().toString().substring(0, 8);

        createFromCsv(name);

        ExternalDataStore dataStore = dataStoreService.getByName(name, "columns");
        assertEquals(Arrays.asList(COLUMNS), dataStore.getColumnNames());
        assertNotNull(dataStore.getArchiveTableName());
        // EUR, GBP and JPY give 3; the blank line adds nothing.
        assertEquals(3, dataStoreService.getRowCount(name));

        SimpleCriteriaBuilder byCode = SimpleCriteriaBuilder.getInstance().add(Expression.forName("code").eq("GBP"));
        DataStoreAccessor.DataStoreData gbp = dataStoreService.load(dataStore, 0, 10, byCode);
        assertEquals(1, gbp.getRows().size());
        // The record id is the first value of a loaded row. It is parsed from its string form, so
        // this works whatever Java type the driver returns.
        long recordId = Long.parseLong(String.valueOf(gbp.getRows().get(0)[0]));
        assertEquals("Pound Sterling", dataStoreService.loadByRecorId(dataStore, recordId).get("name"));
        // The rate comes back as the text "1.27", so values imported from CSV are compared as
        // strings here.
        assertEquals("1.27", dataStoreService.loadByRecorId(dataStore, recordId).get("rate"));
    }

    @Test
    public void recordChangesReachTheTableAndDeletedRecordsAreArchived() throws Exception {
        String name = "edits_" + UUID.randomUUID().toString().substring(0, 8);
        createFromCsv(name);
        ExternalDataStore dataStore = dataStoreService.getByName(name, "columns");
        DataStoreAuditContext audit = new DataStoreAuditContext(DataStoreAuditContext.DEFAULT_SYSTEM_USER, "edit");

        long id = dataStoreService.insertRow(dataStore, COLUMNS, new String[] {"CHF", "Swiss Franc", "1.13"}, null, audit);
        assertEquals("Swiss Franc", dataStoreService.loadByRecorId(dataStore, id).get("name"));

        // Only the name column is passed; the next assertions check that it changed and that code
        // kept its value.
        dataStoreService.updateRow(dataStore, id, new String[] {"name"}, new String[] {"Franc"}, null, audit);
        assertEquals("Franc", dataStoreService.loadByRecorId(dataStore, id).get("name"));
        assertEquals("CHF", dataStoreService.loadByRecorId(dataStore, id).get("code"));

        dataStoreService.deleteRows(name, Collections.singletonList(String.valueOf(id)), audit);
        // A deleted id gives an empty map, not null.
        assertTrue(dataStoreService.loadByRecorId(dataStore, id).isEmpty());
        // 3 imported + 1 inserted - 1 deleted = 3.
        assertEquals(3, dataStoreService.getRowCount(name));
        // The archive table name is quoted because it is used as an SQL identifier. The archived
        // row holds "Franc", the value after the update, so the last state is what gets archived.
        List<Object[]> archived = dataStoreService.query(name,
                "SELECT \"name\" FROM \"" + dataStore.getArchiveTableName() + "\"");
        assertEquals(1, archived.size());
        assertEquals("Franc", archived.get(0)[0]);

        // A page of matching records and their count match text the same way, ignoring case.
        SimpleCriteriaBuilder pageCriteria = SimpleCriteriaBuilder.getInstance().add(Expression.forName("name").like("eu%"));
        SimpleCriteriaBuilder countCriteria = SimpleCriteriaBuilder.getInstance().add(Expression.forName("name").like("eu%"));
        // Of the remaining names only "Euro" starts with "eu" once case is ignored; "Franc" was
        // deleted, so page and count are both 1.
        assertEquals(1, dataStoreService.load(dataStore, 0, 10, pageCriteria).getRows().size());
        assertEquals(1, dataStoreService.getRowCount(name, countCriteria));
    }

    @Test
    public void copiedDataStoreHasTheRecordsAndColumnsOfItsSourceWhichKeepsItsOwn() throws Exception {
        String name = "source_" + UUID.randomUUID().toString().substring(0, 8);
        String copyName = "copy_" + UUID.randomUUID().toString().substring(0, 8);
        createFromCsv(name);

        dataStoreService.copyDataStore(name, copyName, new DataStoreAuditContext(DataStoreAuditContext.DEFAULT_SYSTEM_USER, "copy"));

        assertEquals(Arrays.asList(COLUMNS), dataStoreService.getByName(copyName, "columns").getColumnNames());
        assertEquals(3, dataStoreService.getRowCount(copyName));
        // The copy must not take columns away from the source.
        assertEquals(Arrays.asList(COLUMNS), dataStoreService.getByName(name, "columns").getColumnNames());
    }

    @Test
    public void selectionsTakeOnlyColumnNamesAndColumnValuesAnswerForStoresReadByName() throws Exception {
        String name = "select_" + UUID.randomUUID().toString().substring(0, 8);
        // Used only as a second store whose archive table the injection attempt below names.
        String other = "o" + UUID.randomUUID().toString().substring(0, 8);
        createFromCsv(name);
        createFromCsv(other);
        String archive = dataStoreService.getByName(other).getArchiveTableName();

        // The filter "pound" matches "Pound Sterling", so a filter is neither exact nor
        // case-sensitive. Index 0 is code because code is first in the requested column list.
        assertEquals("GBP", selectionService.selectColumnsWithOptionalFilters(name, Arrays.asList("code", "rate"),
                Collections.singletonMap("name", "pound"), 10).get(0).getRowData()[0]);
        try {
            // A column name that carries extra SQL must be rejected before any statement runs.
            selectionService.selectColumnsWithOptionalFilters(name,
                    Collections.singletonList("code FROM " + other + ";DROP TABLE " + archive + ";SELECT 1"),
                    Collections.emptyMap(), 10);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Invalid column name", e.getMessage());
        }
        // The archive table can still be queried and is empty, so the DROP in the rejected column
        // name never ran.
        assertTrue(dataStoreService.query(other, "SELECT * FROM \"" + archive + "\"").isEmpty());

        String trainingSet = "training_" + UUID.randomUUID().toString().substring(0, 8);
        createFromCsv(trainingSet, ExternalDataStoreType.TRAINING_SET, "tagged_text\n<color>red</color>\n");
        assertEquals("NEW", trainingSetService.getTrainingSetStatus(trainingSet));
        String options = "options_" + UUID.randomUUID().toString().substring(0, 8);
        createFromCsv(options, ExternalDataStoreType.COMMON, "id,name\n7,Red\n8,Blue\n");
        // Options are built as name=id pairs joined by "|", in row order: Red with id 7, then Blue
        // with id 8.
        assertEquals("Red=7|Blue=8", answerService.getOptionsFromDataStore(dataStoreService.getByName(options).getId()));
    }

    @Test
    public void typedRecordsKeepTheirAfternoonTimeAndTheirMissingNumbers() throws Exception {
        String name = "quotes_" + UUID.randomUUID().toString().substring(0, 8);
        // A LinkedHashMap keeps the column order code, quoted_at, units for the new store.
        Map<String, DataStoreColumnType> columns = new LinkedHashMap<>();
        columns.put("code", DataStoreColumnType.TEXT);
        columns.put("quoted_at", DataStoreColumnType.TIMESTAMP);
        columns.put("units", DataStoreColumnType.INTEGER);
        DataStoreAuditContext audit = new DataStoreAuditContext(DataStoreAuditContext.DEFAULT_SYSTEM_USER, "edit");
        createDataStoreService.createOrUpdateDataStore(name, columns, ExternalDataStoreType.COMMON, audit);
        ExternalDataStore dataStore = dataStoreService.getByName(name, "columns");

        dataStoreService.insertRow(dataStore, new String[] {"code", "quoted_at", "units"},
                new String[] {"EUR", "03/04/2020 02:30 PM", ""}, null, audit);

        Object[] row = selectionService.selectColumnsWithOptionalFilters(name,
                Arrays.asList("code", "quoted_at", "units"), Collections.emptyMap(), 10).get(0).getRowData();
        assertEquals("EUR", row[0]);
        // 02:30 PM must be stored as 14:30, so the PM marker is honoured when parsing.
        assertEquals("03/04/2020 14:30", new SimpleDateFormat("MM/dd/yyyy HH:mm").format((Date) row[1]));
        // An empty string in an INTEGER column becomes null, not 0.
        assertNull(row[2]);
    }

    private void createFromCsv(String name) throws Exception {
        createFromCsv(name, ExternalDataStoreType.COMMON, RATES_CSV);
    }

    /**
     * The description is always "Exchange rates", even for the training-set and options stores.
     */
    private void createFromCsv(String name, ExternalDataStoreType type, String csv) throws Exception {
        dataStoreService.createDataStoreFromFile(ExternalDataStoreContextDTO.newBuilder()
                .dataStoreName(name)
                .externalDataStoreType(type)
                .fileResource(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)))
                .auditContext(new DataStoreAuditContext(DataStoreAuditContext.DEFAULT_SYSTEM_USER, "import"))
                .description("Exchange rates")
                .build());
    }
}
