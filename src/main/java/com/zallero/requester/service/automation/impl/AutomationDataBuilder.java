/*
 * Builds the input file for an automation launch: a one-row CSV that names the data store, gives
 * the model code as tags and names a fixed text column. The CSV is written to a temporary file
 * whose path is returned in a FileData.
 */
package com.zallero.requester.service.automation.impl;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.FileData;
import com.zallero.requester.service.automation.IAutomationDataBuilder;
import com.zallero.requester.service.file.impl.SnapshotBuilderImpl;
import com.zallero.requester.util.AutomationUtil;
import com.zallero.utils.CsvUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AutomationDataBuilder extends SnapshotBuilderImpl implements IAutomationDataBuilder {
    private static final Logger logger = LoggerFactory.getLogger(AutomationDataBuilder.class);
    private static final String FILE_NAME_FORMAT = "Automate_%s";

    /**
     * The file path is left unset if writing fails, which callers treat as no data; the record
     * count is 1 in either case.
     */
    @Override
    public FileData getData(Campaign definition) {
        logger.info("Generating automation data for campaign {}", definition.getUuid());
        List<String[]> rowDataList = new ArrayList<>();
        rowDataList.add(
                new String[]{
                        AutomationUtil.getDataStoreName(definition.getAutomationDataStoreName(), definition.getTitle()),
                        definition.getAutomationConfig().getModelCode(),
                        "tagged_text"
                }
        );
        // Header names must match the three row values above, in the same order.
        String[] headers = new String[]{
                "_sys_automation_ds_name",
                "_sys_automation_tags",
                "_sys_automation_ds_tagged_text_column"
        };
        byte[] content = CsvUtils.writeToByteArray(headers, rowDataList, false);
        FileData data = new FileData();
        data.setRecordCount(1);
        try {
            String fileName = String.format(FILE_NAME_FORMAT, definition.getUuid());
            // createTempFile adds a random part between the prefix and the .csv suffix, so
            // repeated calls for one campaign get distinct files.
            File temp = File.createTempFile(fileName, ".csv");
            FileUtils.writeByteArrayToFile(temp, content);
            data.setPath(temp.getPath());
            data.setOriginalName(temp.getName());
        } catch (IOException e) {
            logger.error("Can not create file for automation task.", e);
        }
        return data;
    }
}
