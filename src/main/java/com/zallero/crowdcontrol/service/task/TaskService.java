/*
 * Turns the CSV data files attached to runs into parsed ExtendedFileData descriptors, and saves a
 * run's main and gold data. A load fetches the file entity with its bytes, writes them to a temp
 * file whose name carries the _COPY_ marker, and parses that file through ExtendedFileDataBuilder.
 * Parse results are kept in two static Guava caches that every instance shares: one keyed by file
 * id plus unique column, the other by file id alone. Saving main data goes through the file
 * service and then evicts the matching cache entry, so the next load reparses. Gold data is merged
 * from extra items and an uploaded file into the run's data items, its gold-file description and
 * its mix strategy.
 */
package com.zallero.crowdcontrol.service.task;

import com.zallero.appliance.IHitTemplateContentService;
import com.zallero.appliance.conversion.ConversionResults;
import com.zallero.appliance.impl.NativeContentFileConverter;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.requester.model.AdditionalDataDescr;
import com.zallero.requester.model.FileBase;
import com.zallero.requester.model.FileData;
import com.zallero.requester.model.FileEntity;
import com.zallero.requester.model.ParsingCVSFileSource;
import com.zallero.requester.model.QuestionMixStrategy;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.FileDataType;
import com.zallero.requester.model.enums.FileSeparatorEnum;
import com.zallero.requester.service.file.ICsvFileValidator;
import com.zallero.requester.service.file.IFileBaseService;
import com.zallero.requester.service.file.IFileService;
import com.zallero.requester.service.file.dto.ExtendedFileData;
import com.zallero.requester.service.file.dto.ExtendedFileDataBuilder;
import com.zallero.requester.service.file.exception.FileProcessingException;
import com.zallero.requester.service.mes.IWorkforceService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IHitDataItemService;
import com.zallero.utils.UUIDUtils;
import com.zallero.dorsadex.utils.WebFileUtils;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.Striped;
import com.dorsadex.utils.csv.CSVReader;
import com.dorsadex.utils.csv.EmptyRowsSkippingCsvReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import javax.servlet.ServletContext;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * All public methods run in a transaction; the loaders narrow it to read-only.
 */
@Service
@Transactional
public class TaskService implements ITaskService {
	private static final Logger logger = LoggerFactory.getLogger(TaskService.class);

	protected static final FileSeparatorEnum DEFAULT_SEPARATOR = FileSeparatorEnum.COMMA;

	/**
	 * Marker put into temp copy names; getFileBaseName cuts a name at this marker so copies of
	 * copies don't pile up suffixes.
	 */
	public static final String COPY_INDENTIFICATOR = "_COPY_";

	public static final String MAIN_DATA_PREFIX = "TaskData_";

	public static final String CSV_EXTENSION = ".csv";

	/**
	 * Message logged when a converted gold file reports invalid results; the items it did produce
	 * are still imported.
	 */
	@Value("${tab.gold.bucket.uploaded.data.has.errors}")
	private String tabGoldBucketUploadedDataHasErrors;

	@Autowired
	protected ICsvFileValidator csvFileValidator;

	@Autowired
	protected IRunService runService;

	@Autowired
	protected IHitTemplateContentService hitTemplateContentService;

	@Autowired
	protected IWorkforceService workforceService;

	@Autowired
	protected IFileService fileService;

	@Autowired
	protected IFileBaseService fileBaseService;

	@Autowired
	private NativeContentFileConverter nativeContentFileConverter;

	@Autowired
	private IHitDataItemService dataItemService;

	@Autowired
	private ServletContext servletContext;

	@Override
	@Transactional(readOnly = true)
	public ExtendedFileData loadData(Long fileId) {
		return fileEntityToExtendedFileData(fileId, false, null);
	}

	@Override
	@Transactional(readOnly = true)
	public ExtendedFileData loadDataCached(Long fileId, String cacheKey) {
		return fileEntityToExtendedFileDataCached(fileId, false, cacheKey);
	}

	@Override
	@Transactional(readOnly = true)
	public ExtendedFileData loadData(Long runId, FileDataType dataType, boolean isCopy) {
		return loadData(runId, dataType, isCopy, null);
	}

	@Override
	@Transactional(readOnly = true)
	public ExtendedFileData loadData(Long runId, FileDataType dataType, boolean isCopy, String uniqueColumnName) {
		Run run = runService.getById(runId);
		FileEntity existingFile = getExistingFile(run, dataType);
		if (existingFile != null) {
			return loadDataById(existingFile.getId(), isCopy, uniqueColumnName);
		}
		return null;
	}

	@Override
	@Transactional(readOnly = true)
	public ExtendedFileData loadDataCached(Run run, FileDataType dataType, boolean isCopy, String cacheKey) {
		FileEntity existingFile = getExistingFile(run, dataType);
		if (existingFile != null) {
			return loadDataByIdCached(existingFile.getId(), isCopy, cacheKey);
		}
		return null;
	}

	@Override
	@Transactional(readOnly = true)
	public ExtendedFileData loadDataByIdCached(Long fileId, boolean isCopy, String cacheKey) {
		return fileEntityToExtendedFileDataCached(fileId, isCopy, cacheKey);
	}

	@Override
	@Transactional(readOnly = true)
	public ExtendedFileData loadDataById(Long fileId, boolean isCopy) {
		return loadDataById(fileId, isCopy, null);
	}

	@Override
	@Transactional(readOnly = true)
	public ExtendedFileData loadDataById(Long fileId, boolean isCopy, String uniqueColumnName) {
		return fileEntityToExtendedFileData(fileId, isCopy, uniqueColumnName);
	}

	@Override
	@Transactional(readOnly = true)
	public Integer getRecordsCount(Run run, FileDataType dataType) {
		FileEntity existingFile = getExistingFile(run, dataType);
		if (existingFile != null) {
			try {
				FileBase fileEntity = fileBaseService.getByIdWithData(existingFile.getId());
				return getRecordsCount(fileEntity, getFileSeparatorEnum(existingFile));
			} catch (FileProcessingException e) {
				logger.error("Couldn't parse original data file", e);
			}
		}
		return null;
	}

	/**
	 * With a single stripe, every temp path maps to the same lock, so all writeFileDataIfAbsent
	 * calls in the JVM run one at a time.
	 */
	private static Striped<Lock> fileDataLocks = Striped.lock(1); // lock all threads
	/**
	 * Parse results for the plain loads, keyed by a list of [fileId, uniqueColumnName]; entries
	 * expire 24 hours after last access, with at most 1000 kept.
	 */
	private static final Cache<Object, ExtendedFileData> FILE_ENTITY_DATA_CACHE1 = CacheBuilder.newBuilder()
			.maximumSize(1000).expireAfterAccess(24, TimeUnit.HOURS).build();
	/**
	 * Parse results for the keyed loads, keyed by file id alone, so isCopy and the caller's key
	 * never change which parse is returned.
	 */
	private static final Cache<Object, ExtendedFileData> FILE_ENTITY_DATA_CACHE2 = CacheBuilder.newBuilder()
			.maximumSize(1000).expireAfterAccess(24, TimeUnit.HOURS).build();

	/**
	 * For file 7 named "data.csv", a plain load writes "data_COPY_7.csv" once and reuses it; a
	 * copy load writes a fresh "data_COPY_<uuid>.csv" each time. Returns null on null id or on I/O
	 * or parse failure.
	 */
	private ExtendedFileData fileEntityToExtendedFileData(Long fileId, boolean isCopy, String uniqueColumnName) {
		if (fileId == null) {
			return null;
		}
		try {
			final FileEntity fileEntity = (FileEntity) fileBaseService.getByIdWithData(fileId);
			// prepare file copy before passing it to CSV reader and validator
			final String currentFileName = fileEntity.getName();
			// Strips any earlier copy marker so the new name is built from the original base name.
			final String prefix = getFileBaseName(currentFileName);
			final String copyName = prefix + TaskService.COPY_INDENTIFICATOR
					+ (isCopy ? UUIDUtils.generateUUID() : fileId) + "."
					+ FilenameUtils.getExtension(currentFileName);
			final File tempFile = new File(WebFileUtils.getTempDir(servletContext), copyName);
			if (isCopy) {
				writeFileData(fileEntity, tempFile);
			} else {
				writeFileDataIfAbsent(fileEntity, tempFile);
			}
			// The loader runs only on a cache miss, so it parses whichever temp file the first
			// caller wrote for this key; later callers get that parse with their own path set
			// below.
			ExtendedFileData resultFileData = FILE_ENTITY_DATA_CACHE1.get(Arrays.asList(fileId, uniqueColumnName),
					new Callable<ExtendedFileData>() {
						@Override
						public ExtendedFileData call() throws Exception {
							FileData fileData = new FileData();
							fileData.setOriginalName(fileEntity.getName());
							fileData.setPath(tempFile.getPath());
							fileData.setEncoding(getFileEncoding(fileEntity));
							fileData.setSeparator(getFileSeparatorEnum(fileEntity));
							return ExtendedFileDataBuilder.getInstance().withUniqueColumn(uniqueColumnName)
									.withValidator(csvFileValidator).processData(fileData);
						}
					}).clone();
			// The path and ids are set on the object that clone() returned rather than on the
			// cached entry, so each caller gets its own temp path.
			resultFileData.setPath(tempFile.getPath());
			// Copies are detached from the stored entity, so only non-copy loads carry its id and
			// uuid.
			if (!isCopy) {
				resultFileData.setFileId(fileEntity.getId());
				resultFileData.setFileUuid(fileEntity.getUuid());
			}
			return resultFileData;
		} catch (IOException e) {
			logger.error("Couldn't copy existing original data file", e);
		} catch (ExecutionException e) {
			logger.error("Couldn't parse original data file", e);
		}
		return null;
	}

	/**
	 * Reuses a temp file named by the caller's key when one exists; otherwise it writes a new one
	 * and returns its key. For file 7 "data.csv" with key "abc", it looks for
	 * "data_7_COPY_abc.csv".
	 */
	private ExtendedFileData fileEntityToExtendedFileDataCached(Long fileId, boolean isCopy, String key) {
		if (fileId == null) {
			return null;
		}
		try {
			final FileEntity fileEntity = (FileEntity) fileBaseService.getByIdWithData(fileId);
			// prepare file copy before passing it to CSV reader and validator
			final String currentFileName = fileEntity.getName();
			final String prefix = getFileBaseName(currentFileName);
			String filePath = null;
			boolean newFileRequired = true;
			String newCacheKey = key;
			final String baseCopyName = prefix + "_" + fileId + TaskService.COPY_INDENTIFICATOR;
			// A copy request never reuses an earlier file, even when a key is given.
			if (StringUtils.isNotBlank(key) && !isCopy) {
				String copyName = baseCopyName + key + "."
						+ FilenameUtils.getExtension(currentFileName);
				File tempFile = new File(WebFileUtils.getTempDir(servletContext), copyName);
				if (tempFile.exists()) {
					filePath = tempFile.getPath();
					newFileRequired = false;
				}
			}
			if (newFileRequired) {
				// A non-copy load with no key uses the file id as key, giving a stable name such
				// as "data_7_COPY_7.csv". A copy, or a key whose file has vanished, gets a fresh
				// UUID, so the returned cache key can differ from the one passed in.
				newCacheKey = StringUtils.isBlank(key) && !isCopy ? fileId.toString() : UUIDUtils.generateUUID();
				String copyName = baseCopyName + newCacheKey + "."
						+ FilenameUtils.getExtension(currentFileName);
				final File tempFile = new File(WebFileUtils.getTempDir(servletContext), copyName);
				if (isCopy) {
					writeFileData(fileEntity, tempFile);
				} else {
					writeFileDataIfAbsent(fileEntity, tempFile);
				}
				filePath = tempFile.getPath();
			}
			final String finalFilePath = filePath;
			// Keyed only by fileId, so the parsed content is shared across all keys and copies of
			// the file, and the unique column is not applied here.
			ExtendedFileData resultFileData = FILE_ENTITY_DATA_CACHE2.get(fileId,
					new Callable<ExtendedFileData>() {
						@Override
						public ExtendedFileData call() throws Exception {
							FileData fileData = new FileData();
							fileData.setOriginalName(fileEntity.getName());
							fileData.setPath(finalFilePath);
							fileData.setEncoding(getFileEncoding(fileEntity));
							fileData.setSeparator(getFileSeparatorEnum(fileEntity));
							return ExtendedFileDataBuilder.getInstance().withValidator(csvFileValidator)
									.processData(fileData);
						}
					}).clone();
			resultFileData.setPath(finalFilePath);
			// Callers pass this key back on the next call to reuse the same temp file.
			resultFileData.setCacheKey(newCacheKey);
			if (!isCopy) {
				resultFileData.setFileId(fileEntity.getId());
				resultFileData.setFileUuid(fileEntity.getUuid());
			}
			return resultFileData;
		} catch (IOException e) {
			logger.error("Couldn't copy existing original data file", e);
		} catch (ExecutionException e) {
			logger.error("Couldn't parse original data file", e);
		}
		return null;
	}

	/**
	 * "report_COPY_42.csv" gives "report"; "report.csv" gives "report" through FilenameUtils.
	 */
	private static String getFileBaseName(String currentFileName) {
		String baseName = FilenameUtils.getBaseName(currentFileName);
		int index = currentFileName.indexOf(TaskService.COPY_INDENTIFICATOR);
		if (index != -1) {
			baseName = currentFileName.substring(0, index);
		}
		return baseName;
	}

	private static String getFileEncoding(FileEntity fileEntity) {
		// Falls back to UTF-8 when the entity stores no encoding.
		return StringUtils.isNotBlank(fileEntity.getFileEncoding()) ? fileEntity.getFileEncoding() : "UTF-8";
	}

	private static String getFileSeparator(FileEntity fileEntity) {
		// An unknown or missing separator resolves to null here and is replaced by the comma
		// default below.
		FileSeparatorEnum separator = FileSeparatorEnum.toEnumBySeparator(fileEntity.getSeparator());
		String charSeparator = TaskService.DEFAULT_SEPARATOR.getSeparator();
		if (separator != null) {
			charSeparator = separator.getSeparator();
		}
		return charSeparator;
	}

	private static FileSeparatorEnum getFileSeparatorEnum(FileEntity fileEntity) {
		// Round-trips through the separator string so that an unrecognised stored value still
		// yields the COMMA constant.
		return FileSeparatorEnum.toEnumBySeparator(getFileSeparator(fileEntity));
	}

	private static void writeFileData(FileEntity fileEntity, File tempFile) throws IOException {
		// Overwrites any existing file at that path with the entity's stored bytes.
		FileUtils.writeByteArrayToFile(tempFile, fileEntity.getDataStore().getValue());
	}

	private static void writeFileDataIfAbsent(FileEntity fileEntity, File tempFile) throws IOException {
		// The lock keeps the exists-check and the write together, so concurrent loads don't both
		// write the same temp file.
		Lock lock = fileDataLocks.get(tempFile.getAbsolutePath());
		try {
			lock.lock();
			if (!tempFile.exists()) {
				writeFileData(fileEntity, tempFile);
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	@Transactional(readOnly = true)
	public FileEntity getExistingFile(Run run, FileDataType dataType) {
		// Returns null for a null run or a run without files; if several files match the type, the
		// last one in the set's iteration order is returned.
		FileEntity existingFile = null;
		if (run != null) {
			Set<FileEntity> fileList = run.getFiles();
			if (CollectionUtils.isNotEmpty(fileList)) {
				for (FileEntity fileEntity : fileList) {
					if (dataType == fileEntity.getFileDataType()) {
						existingFile = fileEntity;
					}
				}
			}
		}
		return existingFile;
	}

	@Override
	public ExtendedFileData getMainDataOfRun(Long runId) {
		// The file name depends only on the run id, so each call rewrites the same temp file from
		// the run's current data items before parsing it.
		String copyName = MAIN_DATA_PREFIX + runId + CSV_EXTENSION;
		File tempFile = new File(WebFileUtils.getTempDir(servletContext), copyName);
		FileData fileData = new FileData(tempFile.getPath(), copyName);
		List<HitSubmissionDataItem> items = dataItemService.getByRunId(runId);
		nativeContentFileConverter.convertToFile(items, tempFile);
		try {
			Run run = runService.getById(runId);
			String uniqueColumnName = run.getQuestion().getUniqueColumnName();
			// Parsed without a validator; a processing failure is logged and null is returned.
			return ExtendedFileDataBuilder.getInstance().withUniqueColumn(uniqueColumnName).processData(fileData);
		} catch (FileProcessingException e) {
			logger.error("Failed to process main data for step", e);
		}
		return null;
	}

	@Override
	public ExtendedFileData generateFakeFileData(Long runId) {
		Run run = runService.getById(runId);
		String uniqueColumnName = run.getQuestion().getUniqueColumnName();
		// No file is written: the path and name are both just the generated CSV name, the header
		// array is empty, and the row count comes from the data item service.
		String copyName = MAIN_DATA_PREFIX + run.getUuid() + CSV_EXTENSION;
		FileData fileData = new FileData(copyName, copyName);
		int rowCount = dataItemService.getByRunIdAndColumnName(runId, uniqueColumnName);
		return new ExtendedFileData(fileData, new String[0], rowCount);
	}

	@Override
	public void saveGoldData(Long runId, ExtendedFileData goldData, List<HitSubmissionDataItem> additionalGoldItems) {
		Run run = runService.getById(runId);
		// The run is changed in memory by processGoldData and persisted only by the save that
		// follows.
		processGoldData(goldData, additionalGoldItems, run);

		runService.save(run);
	}

	@Override
	public void saveMainDataForHT(Run run, ExtendedFileData fileData) {
		Long runId = run.getId();
		fileService.saveMainData(runId, fileData);
		Long fileId = fileBaseService.getFileId(runId, FileDataType.MAIN_DATA);
		if (fileId != null) {
			String uniqueColumnName = run.getQuestion().getUniqueColumnName();
			// Evicts the cache entry keyed by this file id and the run's unique column, so the
			// next load with that column reparses the saved data.
			FILE_ENTITY_DATA_CACHE1.invalidate(Arrays.asList(fileId, uniqueColumnName));
		}
	}

	@Override
	public void saveMainDataForBP(Long runId, ExtendedFileData fileData) {
		fileService.saveMainData(runId, fileData);
		Long fileId = fileBaseService.getFileId(runId, FileDataType.MAIN_DATA);
		if (fileId != null) {
			// The keyed-load cache is indexed by file id only, so one invalidation drops the parse
			// shared by all keys.
			FILE_ENTITY_DATA_CACHE2.invalidate(fileId);
		}
	}

	/**
	 * Removes the run's gold file records through the file service, then deletes the data items of
	 * the run's active campaign; the active campaign must be non-null.
	 */
	protected Run cleanGoldData(Run run) {
		logger.debug("Clearing gold data for run #{}", run.getUuid());
		Run res = fileService.cleanData(run, FileDataType.GOLD_DATA);
		Long campaignId = run.getActiveCampaign().getId();
		dataItemService.deleteItemsByCampaignId(campaignId, null);
		return res;
	}

	/**
	 * additionalGoldItems must be non-null. For 3 extra items and a gold file of 10 rows, 13 is
	 * stored as the mix strategy's additional rows and true is returned; it returns false only
	 * when both sources are empty.
	 */
	protected boolean processGoldData(ExtendedFileData goldData, List<HitSubmissionDataItem> additionalGoldItems,
			Run run) {
		int rowCount = 0;

		// Called even for an empty list; the count and log only change when items exist.
		dataItemService.addGoldItemsForRun(run.getId(), additionalGoldItems, true);
		if (!additionalGoldItems.isEmpty()) {
			logger.debug("Added {} marked as gold main records to run #{}", additionalGoldItems.size(), run.getId());
			rowCount += additionalGoldItems.size();
		}

		if (goldData != null) {
			rowCount += goldData.getRowCount();
			fileService.saveGoldData(goldData, run);
			// Reads the gold file from its path after it has been saved and turns its rows into
			// data items for the run.
			convertGoldFileToItems(goldData, run.getId());
		}

		processGoldFile(run, rowCount);
		return rowCount != 0;
	}

	private void convertGoldFileToItems(FileData goldData, Long runId) {
		File file = new File(goldData.getPath());
		try (FileInputStream goldFileInput = new FileInputStream(file)) {
			// The final true and the separator's first character follow the stored file metadata;
			// the stream is closed by try-with-resources.
			ParsingCVSFileSource parsedFileData = new ParsingCVSFileSource(goldFileInput, goldData.getOriginalName(),
					goldData.getEncoding(), goldData.getSeparator().getSeparator(), true);
			ConversionResults conversionResults = nativeContentFileConverter.convertFile(parsedFileData);
			if (!conversionResults.isValid()) {
				logger.error(tabGoldBucketUploadedDataHasErrors);
			}
			List<HitSubmissionDataItem> importedItems = conversionResults.getResults();
			// Items are added even when the conversion reported errors, as long as some were
			// produced.
			if (CollectionUtils.isNotEmpty(importedItems)) {
				dataItemService.addGoldItemsForRun(runId, importedItems, false);
				logger.info("Added {} items from gold file to run #{}", importedItems.size(), runId);
			}
		} catch (FileNotFoundException e) {
			logger.error("Cannot convert gold file", e);
		} catch (IOException e) {
			// Reached for I/O errors from reading or closing the stream.
			logger.error("Failed to close file '{}'", file.getAbsolutePath(), e);
		}
	}

	protected void processGoldFile(Run run, int rowCount) {
		// describe the gold data as one additional data source
		AdditionalDataDescr[] additionalDataDescriptions = new AdditionalDataDescr[1];
		// A single description entry is stored, however many gold sources were combined into
		// rowCount.
		additionalDataDescriptions[0] = new AdditionalDataDescr(-1L, 1, false, 1, true, 1);
		String additionalDescriptionJson = GsonUtils.GSON.toJson(additionalDataDescriptions);
		// Replaces any gold-file description the run already had.
		run.getDescription().setGoldFiles(additionalDescriptionJson);
		QuestionMixStrategy qms = run.getMixStrategy();
		qms.setAdditionalRows(rowCount);
	}

	/**
	 * Counts data rows after the header: a header plus 3 rows gives 3, a header alone gives 0, and
	 * an empty file gives null. The bytes are decoded with the platform default charset, and only
	 * the first character of the separator is used.
	 */
	public static Integer getRecordsCount(FileBase file, FileSeparatorEnum separatorEnum)
			throws FileProcessingException {
		byte[] binaryData = file.getDataStore().getValue();
		InputStreamReader streamReader = new InputStreamReader(new ByteArrayInputStream(binaryData));
		CSVReader reader = null;
		try {
			reader = new EmptyRowsSkippingCsvReader(streamReader, null, separatorEnum.getSeparator().charAt(0),'"','\0', true);
			String[] headers = reader.readNext();
			if (headers == null) {
				return null;
			}
			for (int i = 0; i < headers.length; i++) {
				headers[i] = headers[i].trim().toLowerCase();
			}
			int rowCount = 0;
			
			while (reader.readNext() != null) {				
				rowCount++;
			}
			return rowCount;
		} catch (Exception e) {
			// Any reader or parsing error is rethrown as FileProcessingException with the original
			// as cause.
			throw new FileProcessingException(e.getMessage(), e);
		} finally {
			if (reader != null) {
				try {
					// A failed close is only logged, so a count that was already computed is still
					// returned.
					reader.close();
				} catch (IOException e) {
					logger.error("Cannot get records count", e);
				}
			}
		}
	}

}
