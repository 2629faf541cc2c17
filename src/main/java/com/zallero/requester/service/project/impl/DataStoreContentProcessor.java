package com.zallero.requester.service.project.impl;

import au.com.bytecode.opencsv.CSVReader;

import com.zallero.requester.model.Answer;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.enums.DataStoreColumnType;
import com.zallero.requester.service.audit.DataStoreAuditContext;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.datastore.convert.IDataStoreConvertService;
import com.zallero.requester.service.project.IDataStoreContentProcessor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataStoreContentProcessor implements IDataStoreContentProcessor {

	private static final Logger logger = LoggerFactory.getLogger(DataStoreContentProcessor.class);

	@Autowired
	private IExternalDataStoreService dataStoreService;

	@Autowired
	private IDataStoreConvertService dataStoreConvertService;

	@Override
	public int appendDataStoreContent(File archiveFile, Map<String, String> originalDataStoreNames, DataStoreAuditContext auditContext,
			ExternalDataStore dataStore) throws IOException {
		try (ZipFile zipFile = new ZipFile(archiveFile)) {
			String originalDataStoreName = originalDataStoreNames.get(dataStore.getName());
			String dataFileName = originalDataStoreName != null ? originalDataStoreName : dataStore.getName();
			ZipEntry entry = zipFile.getEntry(dataFileName + ".csv");
			if (entry != null) {
				InputStream csvStream = zipFile.getInputStream(entry);
				CSVReader csvReader = new CSVReader(new InputStreamReader(csvStream), ',', '"', '\u0000');
				String[] csvHeaders = csvReader.readNext();

				List<Answer> answers = dataStore.getFieldSchema().getAnswers();
				if (answers.isEmpty()) {
					logger.warn("Answers are empty in the datastore {}. Data import is skipped.", dataStore.getName());
					return 0;
				}
				
				String[] headers = new String[answers.size()];
				String[] options = new String[answers.size()];
				Map<String, Integer> columnPositionMapping = new HashMap<>();

				for (int i = 0; i < answers.size(); i++) {
					Answer answer = answers.get(i);
					headers[i] = answer.getAnswerCode();
					options[i] = answer.getOptions();
					
					int columnPositionInCsv = ArrayUtils.indexOf(csvHeaders, headers[i]);
					columnPositionMapping.put(headers[i], columnPositionInCsv);
				}

				Map<String, DataStoreColumnType> columnTypeIndex = dataStore.getColumnTypeMap();
				List<Object[]> dataStoreContent = readDataStoreContent(csvReader, headers,
						options, columnPositionMapping, columnTypeIndex);
				dataStoreService.appendData(dataStore, headers, dataStoreContent, auditContext);
				return dataStoreContent.size();
			} else {
				logger.info("Failed to find CSV file with data store '{}' content name. So data import is skipped",
						dataStore.getName());
				return 0;
			}
		}
	}

	private List<Object[]> readDataStoreContent(CSVReader csvReader, String[] headers, String[] options,
			Map<String, Integer> columnPositionMapping, Map<String, DataStoreColumnType> columnTypeIndex)
			throws IOException {
		List<Object[]> res = new ArrayList<>();
		String[] row;
		while ((row = csvReader.readNext()) != null) {
			Object[] convertedRow = new Object[headers.length];
			for (int i = 0; i < headers.length; i++) {
				String header = headers[i];
				String option = options[i];
				int columnPosition = columnPositionMapping.get(header);
				String value = columnPosition >= 0 ? row[columnPosition] : null;
				convertedRow[i] = dataStoreConvertService.convertStringToObject(value, columnTypeIndex.get(header), option);
			}
			res.add(convertedRow);
		}

		return res;
	}

}
