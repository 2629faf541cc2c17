/*
 * Builds an XLSX workbook with one sheet that holds one row per campaign statistics report. The
 * header row has eighteen fixed columns, followed by one "Spent By" column for each distinct user
 * found across all reports. getUsersNameMap collects those users by id, and
 * createUserHeaderColumns records each user's column index in usersCellMap. Each data row uses
 * that index to place the user's spent amount under the matching header. The date style and the
 * number style are each created once per workbook and shared by all cells.
 */
package com.zallero.requester.export.excel;

import com.zallero.account.model.User;
import com.zallero.requester.model.CampaignStatisticsReport;
import com.zallero.requester.model.CampaignStatisticsReportUser;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CampaignStatisticsExporter {

    public XSSFWorkbook export(List<CampaignStatisticsReport> statistics, String fileName) {
        Map<Long, String> usersNameMap = getUsersNameMap(statistics);


        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFCellStyle cellNumberFormat = createCellNumberFormat(wb);
        XSSFCellStyle cellDateFormat = createCellDateFormat(wb);

        //Create spreadsheet.
        XSSFSheet sheet = wb.createSheet(fileName);

        int rowNum = 0;
        XSSFRow headerRow = sheet.createRow(rowNum++);

        int headerCellNum = 0;
        // After the eighteen fixed headers headerCellNum is 18, so user columns start at index 18.
        headerCellNum = createMainHeaderColumns(headerRow, headerCellNum);
        Map<Long, Integer> usersCellMap = new HashMap<>();
        // The returned index is not needed; the useful result is usersCellMap, which is filled as
        // a side effect.
        createUserHeaderColumns(usersNameMap, headerRow, headerCellNum, usersCellMap);

        for (CampaignStatisticsReport cs : statistics) {
            XSSFRow row = sheet.createRow(rowNum++);

            int cellNum = 0;

            row.createCell(cellNum++).setCellValue(cs.getCampaignName());
            // A missing date leaves its cell uncreated, so it shows blank. cellNum still advances,
            // which keeps the later columns aligned with the header.
            if(cs.getCreationDate() != null){
                XSSFCell cell = row.createCell(cellNum);
                cell.setCellStyle(cellDateFormat);
                cell.setCellValue(cs.getCreationDate());
            }
            cellNum++;
            if(cs.getStartDate() != null){
                XSSFCell cell = row.createCell(cellNum);
                cell.setCellStyle(cellDateFormat);
                cell.setCellValue(cs.getStartDate());
            }
            cellNum++;
            if(cs.getEndDate() != null){
                XSSFCell cell = row.createCell(cellNum);
                cell.setCellStyle(cellDateFormat);
                cell.setCellValue(cs.getEndDate());
            }
            cellNum++;

            Long ccUnits = cs.getCcUnitsCount();
            // A missing count is written as 0 rather than left blank.
            row.createCell(cellNum++).setCellValue(ccUnits == null ? 0 : ccUnits);
            Long workerCount = cs.getWorkerCount();
            row.createCell(cellNum++).setCellValue(workerCount == null ? 0 : workerCount);
            Long accepted = cs.getAccepted();
            row.createCell(cellNum++).setCellValue(accepted == null ? 0 : accepted);
            Long rejected = cs.getRejected();
            row.createCell(cellNum++).setCellValue(rejected == null ? 0 : rejected);
            row.createCell(cellNum++).setCellValue(cs.getHitCount() == null ? 0 : cs.getHitCount());

            // Completed records are gold plus regular completed questions, so 5 and 15 give 20. A
            // result that is not positive is written as 0.
            Long completedRecords = cs.getCompletedGoldQuestionCount() == null ? 0 : cs.getCompletedGoldQuestionCount();
            completedRecords += cs.getCompletedQuestionCount() == null ? 0 : cs.getCompletedQuestionCount();
            long completedRecordsCellValue = completedRecords > 0 ? completedRecords : 0;
            row.createCell(cellNum++).setCellValue(completedRecordsCellValue);

            // Initial records add regular and gold question counts in the same way, with missing
            // counts taken as 0.
            Long initialRecords = cs.getQuestionCount() == null ? 0 : cs.getQuestionCount();
            initialRecords += cs.getGoldQuestionCount() == null ? 0 : cs.getGoldQuestionCount();
            long initialRecordsCellValue = initialRecords > 0 ? initialRecords : 0;
            row.createCell(cellNum++).setCellValue(initialRecordsCellValue);

            XSSFCell pprCell = row.createCell(cellNum++);
            // The price per record is the amount divided by the completed records, so 50.0 over 20
            // gives 2.5. When completed records are not positive, 0 is written instead of
            // dividing.
            pprCell.setCellValue(completedRecords > 0 ? cs.getAmount().doubleValue() / completedRecords : 0);
            pprCell.setCellStyle(cellNumberFormat);

            XSSFCell totalAmountCell = row.createCell(cellNum++);
            totalAmountCell.setCellStyle(cellNumberFormat);
            totalAmountCell.setCellValue(cs.getAmount().doubleValue());

            XSSFCell liabilityCell = row.createCell(cellNum++);
            // Missing liability, reward and bonus values fall back to 0.00.
            liabilityCell.setCellValue(cs.getLiability() != null ? cs.getLiability().doubleValue() : 0.00);
            liabilityCell.setCellStyle(cellNumberFormat);
            XSSFCell rewardCell = row.createCell(cellNum++);
            rewardCell.setCellStyle(cellNumberFormat);
            rewardCell.setCellValue(cs.getReward() != null ? cs.getReward().doubleValue() : 0.00);
            XSSFCell bonusCell = row.createCell(cellNum++);
            bonusCell.setCellStyle(cellNumberFormat);
            bonusCell.setCellValue(cs.getBonus() != null ? cs.getBonus().doubleValue() : 0.00);
            row.createCell(cellNum++).setCellValue(cs.getEnvironment().name());
            // State sits at index 17, the last fixed column, so cellNum is not advanced.
            row.createCell(cellNum).setCellValue(cs.getStatus().name());

            Set<CampaignStatisticsReportUser> reportUsers = cs.getReportUsers();
            for (CampaignStatisticsReportUser reportUser : reportUsers) {
                User user = reportUser.getUser();
                // The -1 fallback must match the one in getUsersNameMap, or the lookup below
                // returns null for users without a User object.
                Long userId = user != null ? user.getId().longValue() : -1L;
                Double spentAmount = reportUser.getSpentAmount();
                // The lookup finds a column because the map was built from these same reports. A
                // user absent from a report leaves that report's cell blank.
                Integer cellId = usersCellMap.get(userId);
                XSSFCell amountCell = row.createCell(cellId);
                amountCell.setCellStyle(cellNumberFormat);
                amountCell.setCellValue(spentAmount != null ? spentAmount.doubleValue() : 0.00);
            }
        }
        return wb;
    }

    private void autosizeColumns(XSSFSheet sheet, int headerCellNum) {
        for (int i = 0; i <= headerCellNum; i++) {
            sheet.autoSizeColumn(i);
        }
    }

    /**
     * Assigns consecutive columns in the map's iteration order and returns the next free index.
     * With users 3 and 7, user 3 gets column 18, user 7 gets column 19, and 20 is returned.
     */
    private int createUserHeaderColumns(Map<Long, String> usersNameMap, XSSFRow headerRow, int headerCellNum, Map<Long, Integer> usersCellMap) {
        for (Map.Entry<Long, String> userNameEntry : usersNameMap.entrySet()) {
            headerRow.createCell(headerCellNum).setCellValue("Spent By " + userNameEntry.getValue());
            usersCellMap.put(userNameEntry.getKey(), headerCellNum);
            headerCellNum++;
        }
        return headerCellNum;
    }

    private int createMainHeaderColumns(XSSFRow headerRow, int headerCellNum) {
        headerRow.createCell(headerCellNum++).setCellValue("Campaign Name");
        headerRow.createCell(headerCellNum++).setCellValue("Creation Date");
        headerRow.createCell(headerCellNum++).setCellValue("Start Date");
        headerRow.createCell(headerCellNum++).setCellValue("End Date");
        headerRow.createCell(headerCellNum++).setCellValue("CC Units");
        headerRow.createCell(headerCellNum++).setCellValue("Workers");
        headerRow.createCell(headerCellNum++).setCellValue("Accepted Assignments");
        headerRow.createCell(headerCellNum++).setCellValue("Rejected Assignments");
        headerRow.createCell(headerCellNum++).setCellValue("Tasks");
        headerRow.createCell(headerCellNum++).setCellValue("Completed Records");
        headerRow.createCell(headerCellNum++).setCellValue("Initial Records");
        headerRow.createCell(headerCellNum++).setCellValue("Price per Record");
        headerRow.createCell(headerCellNum++).setCellValue("Amount");
        headerRow.createCell(headerCellNum++).setCellValue("Fees");
        headerRow.createCell(headerCellNum++).setCellValue("Workers Reward");
        headerRow.createCell(headerCellNum++).setCellValue("Workers Bonus");
        headerRow.createCell(headerCellNum++).setCellValue("Environment");
        headerRow.createCell(headerCellNum++).setCellValue("State");
        return headerCellNum;
    }

    private Map<Long, String> getUsersNameMap(List<CampaignStatisticsReport> statistics) {
        // An empty or null list yields no user columns, and the main loop then has no rows to
        // write.
        if (CollectionUtils.isEmpty(statistics)) {
            return Collections.emptyMap();
        }
        // The TreeMap sorts users by ascending id, so column order is stable, and -1 ("Unknown")
        // sorts before positive ids. A user appearing in several reports keeps one entry, named
        // from the last report seen.
        Map<Long, String> result = new TreeMap<>();
        for (CampaignStatisticsReport statistic : statistics) {
            Set<CampaignStatisticsReportUser> reportUsers = statistic.getReportUsers();
            for (CampaignStatisticsReportUser reportUser : reportUsers) {
                User user = reportUser.getUser();
                Long userId = user != null ? user.getId().longValue() : -1L;
                String userName = user != null ? user.getScreenName() : "Unknown";
                result.put(userId, userName);
            }
        }
        return result;
    }

    private XSSFCellStyle createCellNumberFormat(XSSFWorkbook wb) {
        XSSFCellStyle xcs = wb.createCellStyle();
        XSSFDataFormat df = wb.createDataFormat();
        // The format shows thousands separators and three decimals, so 1234.5 displays as
        // 1,234.500.
        xcs.setDataFormat(df.getFormat("#,##0.000"));
        return xcs;
    }

    private XSSFCellStyle createCellDateFormat(XSSFWorkbook wb) {
        XSSFCellStyle cellStyle = wb.createCellStyle();
        cellStyle.setDataFormat(wb.createDataFormat().getFormat("MMM D, YYYY"));
        return cellStyle;
    }
}
