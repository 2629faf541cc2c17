/*
 * Writes one batch of submission results as delimited text, driven by the parameter map in
 * SnapshotBuilderContext. Batch 0 computes the headers with inherited helpers, optionally narrows
 * them to the selected columns, stores them in the map and writes the header row. Later batches
 * read the stored lists, so batch 0 must run first on the same context. Each call adds its row
 * count to contentRecordCount and puts this batch's output under generatedContent.
 */
package com.zallero.requester.export.csv;

import au.com.bytecode.opencsv.CSVWriter;

import com.zallero.requester.dto.SubmissionResultDTO;
import com.zallero.requester.export.AbstractSubmissionExporter;
import com.zallero.requester.export.HeaderBuilder;
import com.zallero.requester.model.enums.FileSeparatorEnum;
import com.zallero.requester.service.file.impl.SnapshotBuilderContext;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SubmissionCsvExporter extends AbstractSubmissionExporter {

    private static final Logger logger = LoggerFactory.getLogger(SubmissionCsvExporter.class);

    private SubmissionCsvExporter() {

    }

    /**
     * Builds a new exporter on every call; no instance is cached.
     */
    public static SubmissionCsvExporter getInstance() {
        return new SubmissionCsvExporter();
    }

    @Override
    public void export(SnapshotBuilderContext context) {
        // The map must hold dataOnly, selectColumns, batchIndex, contentRecordCount and
        // skipContentInBytes, because unboxing a missing entry throws NullPointerException.
        // separator may be absent, in which case a comma is used; otherwise only the first
        // character of its string is used.
        FileSeparatorEnum fileSeparatorEnum = (FileSeparatorEnum)context.getParameters().get("separator");
        boolean dataOnly = (Boolean)context.getParameters().get("dataOnly");
        List<String> originalFileColumns = (List<String>) context.getParameters().get("originalColumns");

        boolean selectColumnsToExport = (Boolean)context.getParameters().get("selectColumns");
        List<SubmissionResultDTO> submissionResults = (List<SubmissionResultDTO>)context.getParameters().get("submissionResults");

        StringWriter buffer = new StringWriter();
        char separator;
        if(fileSeparatorEnum == null){
            separator = ',';
        }else{
            separator = fileSeparatorEnum.getSeparator().charAt(0);
        }
        CSVWriter writer = new CSVWriter(buffer, separator);

        List<String> infoHeaders;
        List<String> dataHeaders;
        List<String> groupHeaders;
        int batchIndex = (Integer)context.getParameters().get("batchIndex");
        // The headers are saved in the context so that later batches reuse exactly the same
        // columns in the same order. This keeps their rows aligned with the single header row
        // written here.
        if(batchIndex == 0){
            Map<String, HeaderBuilder.HeaderType> headers = calculateHeaders(submissionResults, dataOnly);
            infoHeaders = getInfoHeaders(headers);
            dataHeaders = getDataHeaders(headers, originalFileColumns);

            // Filtering runs before the lists are stored, so later batches get the narrowed column
            // set.
            if(selectColumnsToExport){
                List<String> selectedColumns = (List<String>)context.getParameters().get("selectedColumns");
                filterInfoHeaders(infoHeaders, selectedColumns);
                filterDataHeaders(dataHeaders, selectedColumns);
            }

            groupHeaders = getGroupHeaders(headers);

            context.getParameters().put("dataHeaders", dataHeaders);
            context.getParameters().put("groupHeaders", groupHeaders);
            context.getParameters().put("infoHeaders", infoHeaders);
        }else{
            dataHeaders = (List<String>)context.getParameters().get("dataHeaders");
            groupHeaders = (List<String>)context.getParameters().get("groupHeaders");
            infoHeaders = (List<String>)context.getParameters().get("infoHeaders");
        }

        List<String> allHeaders = ImmutableList.<String>builder()
                .addAll(infoHeaders).addAll(dataHeaders).addAll(groupHeaders).build();

        // Only batch 0 writes a header row, and only when at least one header exists.
        if(batchIndex == 0 && CollectionUtils.isNotEmpty(allHeaders)){
            writer.writeNext(allHeaders.toArray(new String[allHeaders.size()]));
        }

        List<String> entries = new ArrayList<>();
        for (SubmissionResultDTO submissionResult : submissionResults) {
            infoHeaders.forEach(header -> {
                entries.add(getInfoColumnValue(submissionResult, header));
            });

            for(String columnName : dataHeaders) {
                Object cell = submissionResult.getData().get(columnName);
                entries.add(cell == null?"":cell.toString());
            }

            // Each row holds the info values first, then the data values in dataHeaders order. A
            // result is skipped only when both header lists are empty. The shared list is cleared
            // after each write.
            if (CollectionUtils.isNotEmpty(entries)) {
                writer.writeNext(entries.toArray(new String[entries.size()]));
                entries.clear();
            }
        }


        try {
            writer.close();
        } catch (IOException e) {
            logger.error("Failed to export csv data", e);
        }

        // contentRecordCount must be set before the first batch. Starting from 0, batches of 100
        // and 40 results leave it at 140.
        Integer contentRecordCount = (Integer)context.getParameters().get("contentRecordCount");
        context.getParameters().put("contentRecordCount", contentRecordCount + submissionResults.size());
        initResultContent(context, buffer);
    }

    /**
     * Stores only this batch's output, as a String when skipContentInBytes is true and as UTF-8
     * bytes otherwise. If the conversion fails, the error is logged and an empty byte array is
     * stored.
     */
    private void initResultContent(SnapshotBuilderContext context, StringWriter stringBuffer) {
        boolean skipContentInBytes = (Boolean)context.getParameters().get("skipContentInBytes");
        String stringContent = stringBuffer.getBuffer().toString();
        if(skipContentInBytes){
            context.getParameters().put("generatedContent", stringContent);
        }else{
            byte[] content = new byte[0];
            try {
                content = IOUtils.toByteArray(new StringReader(stringContent), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                logger.error("Failed to convert result encoding", e);
            } catch (IOException e) {
                logger.error("Failed to copy result content to bytes", e);
            }
            context.getParameters().put("generatedContent", content);
        }
    }

}
