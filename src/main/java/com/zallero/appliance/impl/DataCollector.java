/*
 * Turns a list of submission data items into a table for writing a results file: each item becomes
 * one row and each distinct value name becomes one column. Columns keep the order in which their
 * names are first seen, and a cell is an empty string when an item has no value under that column.
 * The work runs once in the constructor, which fills the header list and the row list that the
 * getters then copy out.
 */
package com.zallero.appliance.impl;

import com.zallero.model.HitSubmissionDataItem;
import com.zallero.model.HitSubmissionDataItemValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Present association of results data items with tabular data, for results
 * file preparing.
 * 
 */
public class DataCollector implements Serializable {

    private static final long serialVersionUID = 6794652380994579611L;

    private static final Logger logger = LoggerFactory.getLogger(DataCollector.class);

    /**
     * Column names in first-seen order; assigned only after every item has been read, and stays
     * empty for null or empty input.
     */
    private List<String> headers = new LinkedList<String>();
    /**
     * Finished rows, each holding one cell per header in header order.
     */
    private List<String[]> data = new LinkedList<String[]>();

    public DataCollector(List<HitSubmissionDataItem> items) {
        generateData(items);
    }

    /**
     * Builds one list of cells per column, appending each item's values and padding the rest. Then
     * it fixes the headers and turns the columns into rows. Any failure is logged and rethrown as
     * a RuntimeException whose message is the id of the item being read.
     */
    private void generateData(List<HitSubmissionDataItem> items) {
        Map<String, List<String>> resultData = new LinkedHashMap<String, List<String>>();
        HitSubmissionDataItem currentItem = null;

        try {

            if (CollectionUtils.isNotEmpty(items)) {
                int rowCount = 0;

                logger.info("Init : hit submission data item links size {} ", items.size());

                for (HitSubmissionDataItem item : items) {
                    currentItem = item;
                    List<HitSubmissionDataItemValue> valuesItems = item.getValues();
                    // Names this item filled, so the padding step below can find the columns it
                    // left out.
                    List<String> usedHeaders = new ArrayList<String>();

                    for (HitSubmissionDataItemValue valueItem : valuesItems) {
                        String header = valueItem.getName();
                        addValue(header, valueItem.getValue(), resultData, rowCount);
                        usedHeaders.add(header);
                    }
                    // At this point rowCount equals the number of rows filled so far, which
                    // addValue uses to pre-pad columns first seen in a later item.
                    rowCount++;

                    fillEmptyRowElements(resultData, usedHeaders);
                }
                headers = new LinkedList<String>(resultData.keySet());

                generateResultData(resultData, rowCount);
            } else {
                logger.info("Init : hit submission data item links is empty");
            }
        } catch (final Exception exc) {
            logger.error("Error to write file, problem item: {}", currentItem != null ? currentItem.getId() : null);
            logger.debug("Original root cause", exc);
            throw new RuntimeException(currentItem != null ? Long.toString(currentItem.getId()) : "Item doesn't exist",
                    exc);
        }
    }

    /**
     * Appends an empty cell to each known column the current item did not use, so that after each
     * item all column lists have the same length.
     */
    private void fillEmptyRowElements(Map<String, List<String>> resultData, List<String> usedHeaders) {
        for (Map.Entry<String, List<String>> entry : resultData.entrySet()) {
            String header = entry.getKey();

            if (!usedHeaders.contains(header)) {
                List<String> list = entry.getValue();
                list.add("");
            }
        }
    }

    /**
     * Reads cell i of every column in header order. This relies on each column list holding
     * rowCount entries.
     */
    private void generateResultData(Map<String, List<String>> resultData, int rowCount) {
        int rowLength = headers.size();
        for (int i = 0; i < rowCount; i++) {
            String[] row = new String[rowLength];
            int col = 0;
            for (String header : headers) {
                row[col] = resultData.get(header).get(i);
                col++;
            }
            data.add(row);
        }
    }

    /**
     * A column first seen at row n starts with n empty cells. For example, with items {a:1,b:2}
     * then {b:3,c:4}, column c becomes ["",4] and padding makes a [1,""], giving rows [1,2,""] and
     * ["",3,4].
     */
    private String addValue(String header, String value, Map<String, List<String>> resultData, int rowCount) {
        List<String> list = resultData.get(header);
        if (list == null) {
            list = new ArrayList<String>(Collections.nCopies(rowCount, ""));
            resultData.put(header, list);
        }
        list.add(value);
        return header;
    }

    public String[] getHeaders() {
        return headers.toArray(new String[headers.size()]);
    }

    /**
     * Returns a new list of row copies, so callers cannot change the stored cells.
     */
    public List<String[]> getData() {
        List<String[]> res = new LinkedList<String[]>();

        for (String[] row : data) {
            res.add(Arrays.copyOf(row, row.length));
        }

        return res;
    }

}
