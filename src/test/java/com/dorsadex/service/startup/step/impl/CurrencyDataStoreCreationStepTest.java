/*
 * Integration test for the startup step that creates the currency data store from a bundled CSV
 * file. It runs the step twice. After the first run the store must exist with CURRENCY_COUNT rows,
 * and a lookup by code must find one row with the expected value in its fourth column. After the
 * second run the store must keep the same id and row count.
 */
package com.dorsadex.service.startup.step.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

import com.zallero.RequesterApplication;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.repository.SimpleCriteriaBuilder.Expression;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.datastore.ISystemExternalDataStoreService;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class CurrencyDataStoreCreationStepTest {

    /** Data lines of predefined-data-stores/currency-data-store.csv. */
    private static final int CURRENCY_COUNT = 47;

    @Autowired
    private CurrencyDataStoreCreationStep step;

    @Autowired
    private IExternalDataStoreService dataStoreService;

    @Autowired
    private ISystemExternalDataStoreService systemDataStores;

    @Test
    public void createsCurrencyDataStoreFromBundledFileOnlyOnce() {
        String name = systemDataStores.getCurrencyDataStoreName();

        step.execute();
        ExternalDataStore currency = dataStoreService.getByName(name, "columns");
        assertNotNull(currency);
        assertEquals(CURRENCY_COUNT, dataStoreService.getRowCount(name));
        // Filters on the code column; within a page of up to 10 rows exactly one row must match.
        SimpleCriteriaBuilder peso = SimpleCriteriaBuilder.getInstance().add(Expression.forName("code").eq("ARS"));
        List<Object[]> rows = dataStoreService.load(currency, 0, 10, peso).getRows();
        assertEquals(1, rows.size());
        assertEquals("032", rows.get(0)[3]);

        // Running the step again must neither recreate the store nor add rows.
        step.execute();
        assertEquals(currency.getId(), dataStoreService.getByName(name).getId());
        assertEquals(CURRENCY_COUNT, dataStoreService.getRowCount(name));
    }
}
