/*
 * Persists CSV files for runs and prepares uploaded ones. The save methods take an
 * ExtendedFileData holding a path on disk, the original name, the encoding and the separator. They
 * wrap the file's stream in a ParsingCVSFileSource and pass it to fileBaseService, which builds
 * the stored entity. saveMainData updates the run's existing MAIN_DATA entity in place, and only
 * when there is none does it create one through processMainFile and processFile.
 * extractFileDataWithProperties writes an incoming stream to a temp file and fills in the detected
 * encoding and separator for a later save.
 */
package com.zallero.requester.service.file.impl;

import com.zallero.model.DataStore;
import com.zallero.requester.model.CcFileEncoding;
import com.zallero.requester.model.FileBase;
import com.zallero.requester.model.FileData;
import com.zallero.requester.model.FileEntity;
import com.zallero.requester.model.ParsingCVSFileSource;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.FileDataType;
import com.zallero.requester.model.enums.FileSeparatorEnum;
import com.zallero.requester.service.file.IFileBaseService;
import com.zallero.requester.service.file.IFileEncodingService;
import com.zallero.requester.service.file.IFileEntityService;
import com.zallero.requester.service.file.IFileService;
import com.zallero.requester.service.file.dto.ExtendedFileData;
import com.zallero.requester.service.run.IRunService;
import com.zallero.utils.UUIDUtils;
import com.zallero.dorsadex.utils.csv.SeparatorDetector;
import com.zallero.dorsadex.utils.encoding.EncodingDetector;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.activation.MimetypesFileTypeMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Service
public class FileService implements IFileService {

	private static final Logger logger = LoggerFactory.getLogger(FileService.class);

	@Autowired
	private IFileEncodingService fileEncodingService;

	@Autowired
	private IFileBaseService fileBaseService;

	@Autowired
	private IRunService runService;

	@Autowired
	private SeparatorDetector separatorDetector;

	@Autowired
	private EncodingDetector encodingDetector;
	
	@Autowired
	private IFileEntityService fileEntityService;

	/**
	 * Clears the run's gold entity first, then creates a GOLD_DATA entity from the file, read with
	 * the given encoding and separator character.
	 */
	@Override
	public void saveGoldData(ExtendedFileData goldData, Run run) {
		InputStream stream = null;
		try {
			stream = new FileInputStream(goldData.getPath());
			ParsingCVSFileSource goldFileEntity = new ParsingCVSFileSource(stream, goldData.getOriginalName(),
					goldData.getEncoding(), goldData.getSeparator().getSeparator(), false);
			fileBaseService.cleanGoldFileEntity(run.getId());
			fileBaseService.createFileEntity(goldFileEntity, run, FileDataType.GOLD_DATA);
		} catch (IOException e) {
			// Only IOException is caught; it is logged and passed on to the caller.
			logger.error("Failed to save gold file", e);
			throw new UncheckedIOException("Failed to save gold file", e);
		} finally {
			// Runs on success and on failure; closeQuietly also accepts the null left when the
			// file could not be opened.
			IOUtils.closeQuietly(stream);
		}
	}

	/**
	 * A null fileData clears the run's main data through cleanData. Otherwise the first MAIN_DATA
	 * entity among the run's files is overwritten, and a new one is created only when none exists.
	 */
	@Override
	public void saveMainData(Long runId, ExtendedFileData fileData) {
		Run run = runService.getById(runId);
		if (fileData != null) {
			FileEntity existingFile = null;
			for (FileBase file:fileBaseService.getByRun(run)) {
				if (((FileEntity)file).getFileDataType() == FileDataType.MAIN_DATA) {
					existingFile= (FileEntity) file;
					if (existingFile!=null) {
						break; //TODO maybe we have more than one
					}
				}

			}


			if (existingFile!=null) {
				File file = new File(fileData.getPath());
				FileInputStream inputStream = null;
				try {
					inputStream = new FileInputStream(file);
					// The whole file is read into memory and replaces the bytes of the entity's
					// existing DataStore, so the entity keeps its DataStore rather than getting a
					// new one.
					byte[] byteArray = IOUtils.toByteArray(inputStream);
					DataStore dataStore = existingFile.getDataStore();
					dataStore.setValue(byteArray);
					dataStore.setDescription("Run data source " + run.getUuid());

					existingFile.setName(fileData.getOriginalName());
					existingFile.setCreationDate(new Date());
					existingFile.setSeparator(fileData.getSeparator().getSeparator());
					existingFile.setFileEncoding(fileData.getEncoding());

					// file type
					MimetypesFileTypeMap mimeTypesMap = new MimetypesFileTypeMap();
					// The MIME type is guessed from the original name's extension; an unrecognised
					// extension gets application/octet-stream.
					existingFile.setType(mimeTypesMap.getContentType(fileData.getOriginalName()));

					logger.debug("Updating existing fileData for run #{} with '{}'", run.getUuid(), existingFile.getName());

					fileBaseService.save(existingFile);

				} catch (IOException e) {
					// On a read failure the message is logged and the error is passed on to the
					// caller.
					logger.error(e.getMessage());
					throw new UncheckedIOException("Failed to update main data file", e);
				} finally {
					// A failure to close is only logged, so it cannot replace the result or the
					// exception of the read above.
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							logger.error(e.getMessage());
						}
					}
				}
			} else {
				processMainFile(fileData, run);
			}
		} else {
			cleanData(run, FileDataType.MAIN_DATA);
		}
	}

	@Override
	public Long processMainFile(ExtendedFileData data, Run run) {
		return processFile(data, run, FileDataType.MAIN_DATA);
	}

	/**
	 * Works on the run's in-memory file set and returns the same run without saving it; a null or
	 * empty set leaves the run untouched.
	 */
	@Override
	public Run cleanData(Run run, FileDataType fileDataType) {
		logger.debug("Data clean for run #{} of type '{}'", run.getUuid(), fileDataType);
		Set<FileEntity> existingFiles = run.getFiles();
		if (CollectionUtils.isNotEmpty(existingFiles)) {
			Iterator<FileEntity> iterator = existingFiles.iterator();
			// only the first file of the given type is removed
			while (iterator.hasNext()) {
				FileEntity fileEntity = iterator.next();
				if (fileDataType == fileEntity.getFileDataType()) {
					iterator.remove();
					break;
				}
			}
		}
		return run;
	}

	/**
	 * When data's fileId is set and fileBaseService still finds that entity, the id is returned
	 * without reading the file; for example, an existing fileId 42 gives 42. Otherwise the file is
	 * parsed, a new entity of dataType is created and saved, and its new id is returned.
	 */
	@Override
	public Long processFile(ExtendedFileData data, Run run, FileDataType dataType) {
		File file = new File(data.getPath());
		Long fileId = data.getFileId();
		if (fileId == null || fileBaseService.getById(fileId) == null) {
			try (InputStream inputStream = new FileInputStream(file)) {
				ParsingCVSFileSource fileData = new ParsingCVSFileSource(inputStream, data.getOriginalName(),
						data.getEncoding(), data.getSeparator().getSeparator(), false);
				fileId = fileBaseService.createAndSaveFileEntity(fileData, run, dataType, true).getId();
			} catch (FileNotFoundException e) {
				logger.error(e.getMessage());
				throw new UncheckedIOException(e);
			} catch (Exception e) {
				// Any other failure, including one from entity creation, is wrapped in an
				// IllegalStateException whose message names the data type.
				logger.error("Failed to save " + dataType.toString() + " data file", e);
				throw new IllegalStateException("Failed to save " + dataType.toString() + " data file", e);
			}
		}
		return fileId;
	}

	/**
	 * Buffers the whole stream into tempDir under a random UUID name ending in .csv and closes the
	 * caller's stream after the write. The generated name, not any client-side name, becomes
	 * originalName.
	 */
	@Override
	public FileData extractFileDataWithProperties(InputStream fileStream, String tempDir) throws IOException {
		FileData fileData = new FileData();
		String name = UUIDUtils.generateUUID() + ".csv";
		File file = new File(tempDir, name);
		byte[] buffer = IOUtils.toByteArray(fileStream);
		Files.write(buffer, file);
		fileStream.close();
		fileData.setOriginalName(name);
		fileData.setPath(file.getPath());
		// Detection reads the file from disk, so it has to follow the write above.
		initSeparatorAndEncodingWithDetectedValues(fileData);
		return fileData;
	}

	/**
	 * The DataStore is cloned so the copy and the original do not share one. The copy gets a fresh
	 * uuid and the destination run, and its id is left unset.
	 */
	@Override
	@Transactional
	public FileEntity copyRunFile(Long originalFileId, Long destinationRunId) {
		FileEntity file = fileEntityService.getById(originalFileId);
		FileEntity fileCopy = new FileEntity();
		fileCopy.setCreationDate(file.getCreationDate());
		DataStore dataStoreClone = file.getDataStore().clone();
		fileCopy.setDataStore(dataStoreClone);
		fileCopy.setFileDataType(file.getFileDataType());
		fileCopy.setFileEncoding(file.getFileEncoding());
		fileCopy.setName(file.getName());
		Run destinationRun = runService.getById(destinationRunId);
		fileCopy.setRun(destinationRun);
		fileCopy.setSeparator(file.getSeparator());
		fileCopy.setType(file.getType());
		fileCopy.setUuid(UUIDUtils.generateUUID());
		return fileEntityService.save(fileCopy);
	}

	/**
	 * The detected encoding is kept only if it equals an active CcFileEncoding's value; otherwise
	 * UTF-8 is stored. Separator detection still reads the file with the detected encoding.
	 */
	private void initSeparatorAndEncodingWithDetectedValues(FileData fileData) throws IOException {
		File file = new File(fileData.getPath());
		String detectedEncoding = encodingDetector.detectEncoding(file);
		boolean selectableEncodig = false;
		List<CcFileEncoding> activeEncodings = fileEncodingService.getAllActive();
		for (CcFileEncoding ccFileEncoding : activeEncodings) {
			if (detectedEncoding.equals(ccFileEncoding.getEncodingValue())) {
				selectableEncodig = true;
				break;
			}
		}
		if (selectableEncodig) {
			fileData.setEncoding(detectedEncoding);
		} else {
			fileData.setEncoding("UTF-8");
		}
		char detectedSeparator;
		try {
			detectedSeparator = separatorDetector.detectSeparator(file, detectedEncoding);
		} catch (Exception e) {
			logger.error("Failed to detect separator for file '{}'. Using default one.", file.getName(), e);
			// Any detection error falls back to a comma.
			detectedSeparator = ',';
		}
		fileData.setSeparator(FileSeparatorEnum.toEnumBySeparator(detectedSeparator));
	}
}
