/*
 * Attaches gold data to a child run when a composite campaign moves to its next step. A positive
 * gold file id, configured per step index in the parent run's description, points that existing
 * file at the child run. Otherwise, when the step asks for the gold bucket, the next step
 * campaign's data items are written to a temp CSV, read back and stored as a new file entity owned
 * by the child run. IO failures surface as RuntimeException.
 */
package com.zallero.objective.impl;

import com.zallero.appliance.impl.NativeContentFileConverter;
import com.zallero.model.DataStore;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.requester.model.AdditionalDataDescr;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.FileEntity;
import com.zallero.requester.model.ParsingCVSFileSource;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.file.IFileBaseService;
import com.zallero.requester.service.task.IHitDataItemService;
import com.zallero.utils.UUIDUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import javax.activation.MimetypesFileTypeMap;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CompositeCampaignStorageService {

	private static final Logger logger = LoggerFactory.getLogger(CompositeCampaignStorageService.class);

	private static final String UNDERSCORE = "_";
	private static final String GOLD_BUCKET_FILE = "GoldBucketFile.csv";
	private static final String JAVA_TMPDIR_PROPERTY = "java.io.tmpdir";

	@Autowired
	private NativeContentFileConverter nativeContentFileConverter;

	@Autowired
	private IHitDataItemService dataItemService;

	@Autowired
	private IFileBaseService fileService;

	/**
	 * A positive file id takes precedence over the gold bucket flag. When neither applies, nothing
	 * is attached.
	 */
	public void attachedGoldFile(Run run,Run childRun,CampaignMap next) {
		Long fileID = run.getDescription().getGoldFileId(next.getStepIndex());
		AdditionalDataDescr add = run.getDescription().getAddData(next.getStepIndex());
		if(fileID !=null && fileID > 0L){
			FileEntity fileEntity = (FileEntity) fileService.getByIdFromCache(fileID);
			// Reassigns the existing entity to the child run rather than saving a copy.
			fileEntity.setRun(childRun);
			fileService.save(fileEntity);
		}else if(add !=null && add.isUseGoldBucket()){
			try {
				File goldBucketFile = fetchGoldBucketData(next.getCampaign().getId());
				try (FileInputStream fis = new FileInputStream(goldBucketFile)) {
					// Read as comma-separated UTF-8 under the name GoldBucket.csv, which becomes
					// the stored file's name and sets its MIME type.
					ParsingCVSFileSource goldBucketFileData = new ParsingCVSFileSource(fis,
							"GoldBucket.csv",
							"UTF-8", ",",
							false);
					saveFile(goldBucketFileData,childRun);
				}
			} catch (IOException e){
				throw new RuntimeException("The gold bucket file can't crerate",e);
			}
		}
	}

	/**
	 * Throws when the campaign has no data items, so an empty gold bucket fails instead of
	 * attaching an empty file. Each call writes under a new UUID-prefixed name in the temp
	 * directory.
	 */
	private File fetchGoldBucketData(Long campaignId) {
		List<HitSubmissionDataItem> items = dataItemService.getByCampaignId(campaignId);
		if (!items.isEmpty()) {
			try {
				File mainFile = createTempFile(new StringBuilder().append(UUIDUtils.generateUUID()).append(UNDERSCORE).append(GOLD_BUCKET_FILE).toString());
				nativeContentFileConverter.convertToFile(items, mainFile);
				return mainFile;
			} catch (IOException e) {
				throw new RuntimeException("ERROR: Could not create temp file: " + e.getMessage(), e);
			}
		}
		throw new RuntimeException("Gold bucket is empty");
	}

	/**
	 * The whole stream is read into memory as the DataStore value. The returned id comes from the
	 * entity returned by save.
	 */
	private Long saveFile(ParsingCVSFileSource parsedFileData, Run run) throws IOException {
		FileEntity fileEntity = new FileEntity();
		fileEntity.setUuid(UUIDUtils.generateUUID());
		
		try (InputStream is = parsedFileData.getInputStream()) {
			byte[] arr = IOUtils.toByteArray(is);
			DataStore dataStore = new DataStore();
			dataStore.setValue(arr);
			dataStore.setDescription("Run");
			fileEntity.setDataStore(dataStore);
		}
		
		fileEntity.setName(parsedFileData.getFileName());
		fileEntity.setRun(run);
		fileEntity.setCreationDate(new Date());
		fileEntity.setFileEncoding(parsedFileData.getEncoding());
		MimetypesFileTypeMap mimeTypesMap = new MimetypesFileTypeMap();
		// The MIME type is looked up from the file name's extension.
		fileEntity.setType(mimeTypesMap.getContentType(parsedFileData.getFileName()));

		fileEntity = (FileEntity) fileService.save(fileEntity);
		return fileEntity.getId();
	}

	/**
	 * If a file with that name already exists, this only logs and returns it, so the converter
	 * then writes over it.
	 */
	private File createTempFile(String name) throws IOException {
		File tempFile = new File(System.getProperty(JAVA_TMPDIR_PROPERTY), name);
		if (!tempFile.createNewFile()) {
			logger.debug("Cannot create temp file, because it " + name + " already exists.");
		}
		return tempFile;
	}
}
