/*
 * Builds an in-memory XLSX workbook with one sheet of worker hits: a header row, then one row for
 * each hit, holding only the columns whose preference is marked rendered. A static key list fixes
 * the column order, and a separate key-to-title map supplies the header text. Both collections are
 * filled once in the static initializer and read on every export. The header loop and the data
 * loop walk the same key list with the same visibility check, so a value lines up under its title
 * only while those two checks stay identical.
 */
package com.zallero.requester.service.worker.impl;

import com.zallero.mturk.date.DateTimeUtils;
import com.zallero.requester.model.TableColumnItem;
import com.zallero.worker.model.WorkerHitsDto;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;

/**
 * Service, responsible for exporting workers hits report into excel.
 *
 * @see WorkerHitsDto
 */
@Service
public class WorkerHitsExporter {

    /**
     * Maps each column key to its header title. The completion time title holds a %s placeholder
     * that export fills with the time zone.
     */
    private static final Map<String, String> COLUMN_NAMES;
    /**
     * Fixed left-to-right column order. Every key here must also have a title in COLUMN_NAMES and
     * an entry in the caller's preference map, since export reads both without a null check.
     */
    private static final List<String> COLUMN_IN_ORDER = new ArrayList<>(8);
    /**
     * The pattern keeps at most two fraction digits and drops trailing zeros, so 0.8567 is written
     * as "0.86" and 1.0 as "1".
     */
    private static final DecimalFormat GOLD_ACCURACY_FORMAT = new DecimalFormat("#.##");

    static {
        COLUMN_IN_ORDER.add("taskIdCol");
        COLUMN_IN_ORDER.add("runIdCol");
        COLUMN_IN_ORDER.add("campaignNameCol");
        COLUMN_IN_ORDER.add("completionTimeCol");
        COLUMN_IN_ORDER.add("statusCol");
        COLUMN_IN_ORDER.add("majorityPercent");
        COLUMN_IN_ORDER.add("goldAccuracy");
        COLUMN_IN_ORDER.add("spendTime");

        COLUMN_NAMES = new HashMap<>(8);
        COLUMN_NAMES.put("taskIdCol", "Task Id");
        COLUMN_NAMES.put("runIdCol", "Run Id");
        COLUMN_NAMES.put("campaignNameCol", "Campaign Name");
        COLUMN_NAMES.put("completionTimeCol", "Completion Time (%s)");
        COLUMN_NAMES.put("statusCol", "Status");
        COLUMN_NAMES.put("majorityPercent", "Accuracy");
        COLUMN_NAMES.put("goldAccuracy", "Gold Accuracy");
        COLUMN_NAMES.put("spendTime", "Time per Task");
    }


    /**
     * Creates workbook with worker hit report
     *
     * @param hits               list of hits to be exported
     * @param name               name of workbook sheet
     * @param columnPreferences  preferences that describe columns to be marked as visible
     * @param timeZone           time zone shown in the completion time column title
     * @return created excel workbook instance
     */
    public XSSFWorkbook export(List<WorkerHitsDto> hits, String name, Map<String,
            TableColumnItem> columnPreferences, String timeZone) {
        // The workbook is only built and returned here; writing it out is left to the caller.
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet sheet = wb.createSheet(name);
        int rowNum = 0;
        // Row 0 is the header row.
        XSSFRow row = sheet.createRow((short) rowNum);
        // index is the next free cell, so hidden columns leave no gaps: with only taskIdCol and
        // statusCol rendered, their titles land in cells 0 and 1.
        int index = 0;
        for (String columnKey : COLUMN_IN_ORDER) {
            // A null or false rendered flag hides the column. columnPreferences must hold every
            // key in COLUMN_IN_ORDER, because a missing entry gives null here and getRendered is
            // called on it.
            if (BooleanUtils.isTrue(columnPreferences.get(columnKey).getRendered())) {
                String columnTitle = COLUMN_NAMES.get(columnKey);
                if ("completionTimeCol".equals(columnKey)) {
                    // With timeZone "UTC" the title reads "Completion Time (UTC)". Only the title
                    // changes; submit times are written as their own toString output.
                    columnTitle = String.format(columnTitle, timeZone);
                }
                row.createCell(index++).setCellValue(new XSSFRichTextString(columnTitle));
            }
        }
        // Data rows start at row 1, directly under the header.
        rowNum++;
        for (WorkerHitsDto hit : hits) {
            index = 0;
            row = sheet.createRow(rowNum);

            // This must stay the same check as the header loop, or values drift under the wrong
            // titles.
            for (String columnKey : COLUMN_IN_ORDER) {
                if (BooleanUtils.isTrue(columnPreferences.get(columnKey).getRendered())) {
                    // Every key in COLUMN_IN_ORDER needs a case here. A key with no case gets a
                    // header cell but no data cell, and each later value shifts one cell left.
                    switch (columnKey) {
                        case "taskIdCol":
                            row.createCell(index++).setCellValue(new XSSFRichTextString(hit.getHitId()));
                            break;
                        case "runIdCol":
                            row.createCell(index++).setCellValue(new XSSFRichTextString(hit.getRunUUID()));
                            break;
                        case "campaignNameCol":
                            // The step campaign name is appended only when the step campaign id is
                            // non-empty, giving for example "Main / Step 2".
                            StringBuilder campaignNameCol = new StringBuilder(hit.getCampaignName());
                            if (StringUtils.isNotEmpty(hit.getStepCampaignId())) {
                                campaignNameCol.append(" / ").append(hit.getStepCampaignName());
                            }
                            row.createCell(index++).setCellValue(new XSSFRichTextString(campaignNameCol.toString()));
                            break;
                        case "completionTimeCol":
                            // The submit time is stored as a text cell, not an Excel date value.
                            row.createCell(index++).setCellValue(new XSSFRichTextString(hit.getSubmitTime().toString()));
                            break;
                        case "statusCol":
                            row.createCell(index++).setCellValue(new XSSFRichTextString(hit.getHitStatus().toString()));
                            break;
                        case "majorityPercent":
                            row.createCell(index++).setCellValue(new XSSFRichTextString(hit.getMajorityPercentInfo()));
                            break;
                        case "goldAccuracy":
                            // Gold accuracy goes through the shared two-digit pattern before being
                            // stored as text.
                            row.createCell(index++).setCellValue(new XSSFRichTextString(GOLD_ACCURACY_FORMAT.format(hit.getGoldAccuracy())));
                            break;
                        case "spendTime":
                            // Spend time arrives in seconds and is stored as the text
                            // DateTimeUtils produces for it.
                            row.createCell(index++).setCellValue(new XSSFRichTextString(DateTimeUtils.convertSecondsToTaskDuration(hit.getSpendTime())));
                            break;
                    }
                }
            }
            rowNum++;
        }

        return wb;
    }

}
