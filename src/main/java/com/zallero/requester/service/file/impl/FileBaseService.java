/*
 * Creates, stores and looks up file records whose contents live in an attached DataStore, and
 * links them to runs by data type. Uploaded sources are read fully into memory and wrapped in a
 * FileEntity. That entity is saved through save, which stamps a creation date on new records, and
 * can then be attached to a Run's file set. Run-level operations delegate deletes and conversions
 * to the file repository. Reads can go through an Ehcache region keyed by file id, and a
 * placeholder "no data" CSV can be generated for runs without uploaded data; methods run in
 * transactions, several lookups marked read-only.
 */
package com.zallero.requester.service.file.impl;

import au.com.bytecode.opencsv.CSVWriter;

import com.zallero.model.DataStore;
import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.FileBase;
import com.zallero.requester.model.FileBaseMeta;
import com.zallero.requester.model.FileEntity;
import com.zallero.requester.model.ParsingCVSFileSource;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.UploadData;
import com.zallero.requester.model.enums.FileDataType;
import com.zallero.requester.model.enums.FileSeparatorEnum;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.file.IFileBaseService;
import com.zallero.utils.UUIDUtils;
import com.zallero.dorsadex.repository.file.IFileBaseRepository;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.dorsadex.service.security.SecurityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.activation.MimetypesFileTypeMap;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class FileBaseService extends BaseService<FileBase, Long> implements IFileBaseService {

    private static final Logger logger = LoggerFactory.getLogger(FileBaseService.class);
    private static final String RUN_DATA_STORE_DESCRIPTION = "Run data source";
    private static final String FILE_CACHE_REGION = "com.zallero.file";

    @Autowired
    private IFileBaseRepository fileRepository;

    @Override
    public FileBase save(FileBase file) {
        // A null id marks a record not yet persisted, so only new records get a creation date and
        // updates keep their original one.
        if (file.getId() == null) {
            file.setCreationDate(new Date());
        }

        return super.save(file);
    }

	@Override
	public FileEntity createAndSaveFileEntity(ParsingCVSFileSource parsedFileData, Run run,
			FileDataType fileDataType, boolean replace) throws IOException {
		// The entity is saved before run info is applied, so the run link, data type and
		// description are set on the returned saved instance.
		final FileEntity fileEntity = createNewFileEntity(parsedFileData);
		FileEntity savedEntity = (FileEntity) save(fileEntity);

		setUpRunInfo(savedEntity, run, fileDataType, replace);

		// SLF4J takes more than two arguments as an array; the run uuid is logged as null when no
		// run is given.
		Object[] logParams = {savedEntity.getId(), savedEntity.getName(), run == null ? null : run.getUuid()};
		logger.info("File entity #{} ('{}') was saved for run #{}", logParams);

		return savedEntity;
	}

    @Override
    public FileEntity createAndSaveFileEntity(ParsingCVSFileSource parsedFileData) throws IOException {
		final FileEntity fileEntity = createNewFileEntity(parsedFileData);
        FileEntity savedEntity = (FileEntity) save(fileEntity);

        logger.info("File entity #{} ('{}') was saved", savedEntity.getId(), savedEntity.getName());

        return savedEntity;
    }

    /**
     * Reads the source stream fully into memory and closes it, so the source cannot be read again
     * afterwards. The entity is only built here, not saved, and its DataStore gets no description.
     */
    @Override
    public FileEntity createNewFileEntity(ParsingCVSFileSource parsedFileData) throws IOException {
        FileEntity fileEntity = new FileEntity();
        fileEntity.setUuid(UUIDUtils.generateUUID());
        final byte[] bytes;
        try (InputStream is = parsedFileData.getInputStream()) {
            bytes = IOUtils.toByteArray(is);
        }

        final DataStore dataStore = new DataStore();
        dataStore.setValue(bytes);

        fileEntity.setDataStore(dataStore);
        fileEntity.setName(parsedFileData.getFileName());
        fileEntity.setSeparator(parsedFileData.getSeparator());
        fileEntity.setFileEncoding(parsedFileData.getEncoding());

        final MimetypesFileTypeMap mimeTypesMap = new MimetypesFileTypeMap();
        // The content type is guessed from the file name's extension; an unknown extension gets
        // the map's default, application/octet-stream.
        fileEntity.setType(mimeTypesMap.getContentType(parsedFileData.getFileName()));
        return fileEntity;
    }

    @Override
    public FileEntity createAndSaveFileEntity(ParsingCVSFileSource parsedFileData, Run run) throws IOException {
		// Stores the file as main data without replacing, so files the run already has are kept.
		return createAndSaveFileEntity(parsedFileData, run, FileDataType.MAIN_DATA, false);
    }

    @Transactional(readOnly = true)
    @Override
    public FileBase getByIdFromCache(Long fileId) {
        logger.trace("File retrieval for id #{}", fileId);

        FileBase fileBase;

        // Without a cache region, every call goes to the database. With one, a miss loads the file
        // with its data store and caches it. A null result is not cached, so an unknown id reaches
        // the database on each call.
        Cache cache = CacheManager.getInstance().getCache(FILE_CACHE_REGION);
        if (cache != null) {
            Element element = cache.get(fileId);
            if (element != null) {
                logger.trace("File for id #{} was retrieved from cache", fileId);
                fileBase = (FileBase) element.getObjectValue();
            } else {
                fileBase = getByIdWithData(fileId);
                if (fileBase != null) {
                    cache.put(new Element(fileId, fileBase));
                }
            }
        } else {
            fileBase = getByIdWithData(fileId);
        }

        return fileBase;
    }

    @Override
    public Long createFileEntity(ParsingCVSFileSource parsedFileData, Run run,
								 FileDataType fileDataType) throws IOException {
		return createAndSaveFileEntity(parsedFileData, run, fileDataType, false).getId();
    }

    @Override
    public Long createFileEntity(ParsingCVSFileSource parsedFileData, Run run) throws IOException {
        return createAndSaveFileEntity(parsedFileData, run).getId();
    }

    @Override
    public Long createFileEntity(ParsingCVSFileSource parsedFileData) throws IOException {
        return createAndSaveFileEntity(parsedFileData).getId();
    }

    @Transactional(readOnly = true)
    @Override
    public List<FileBase> getByDataStoreId(Long dataStoreId) {
        // Matches on the nested dataStore.id property, so one data store can yield several files.
        return fileRepository.findByProperty(FileBaseMeta.dataStore().id(), dataStoreId);
    }

    @Override
    public FileBase getByDataStoreIdWithSeparator(Long dataStoreId) {
        return fileRepository.getByDataStoreIdWithSeparator(dataStoreId);
    }

    @Transactional(readOnly = true)
    @Override
    public List<FileBase> getByRun(Run run) {
        final SimpleCriteriaBuilder builder = SimpleCriteriaBuilder.getInstance();
		// Filters on the "run" association, returning every file attached to that run.
		builder.add(SimpleCriteriaBuilder.Expression.forName("run").eq(run));
        return fileRepository.findAll(builder);
    }

    @Transactional(readOnly = true)
    @Override
    public String getFileUuid(Long runId, FileDataType fileDataType) {
        // Reads only the uuid column of the run's file with the given data type, without loading
        // the entity.
        return (String) fileRepository.getFileColumn("uuid", runId, fileDataType);
    }

    @Transactional(readOnly = true)
    @Override
    public FileBase getByIdWithData(Long id) {
        // Fetches the dataStore association eagerly so the file content is loaded together with
        // the record.
        return getByIdEager(id, "dataStore");
    }

    @Transactional(readOnly = true)
    @Override
    public FileBase getByUuidWithData(String uuid) {
        return fileRepository.getEager("uuid", uuid, "dataStore");
    }

    @Transactional(readOnly = true)
    @Override
    public FileBase getByUuidWithoutData(String uuid) {
        return fileRepository.getByProperty("uuid", uuid);
    }

    @Transactional(readOnly = true)
    @Override
    public Long getFileId(Long runId, FileDataType fileDataType) {
        return (Long)fileRepository.getFileColumn("id", runId, fileDataType);
    }

    @Override
    protected IGenericRepository<FileBase, Long> getRepository() {
        return fileRepository;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public FileBase saveFileInNewTransaction(String fileName, String fileType, byte[] content) {
        return saveFile(fileName, fileType, content);
    }

	@Transactional
	@Override
	public int updateFileType(final String fileType, final Long id) {
		// Returns the number of rows the repository update changed.
		return fileRepository.updateFileType(fileType, id);
	}

	/**
	 * Builds a file record marked as UTF-8 with the given type and content, uses the file name as
	 * the data store description, and saves it.
	 */
	@Override
    public FileBase saveFile(String fileName, String fileType, byte[] content) {
        final FileEntity fileEntity = new FileEntity();
        fileEntity.setUuid(UUIDUtils.generateUUID());

        final DataStore dataStore = new DataStore();
        dataStore.setValue(content);
        dataStore.setDescription(fileName);

        fileEntity.setDataStore(dataStore);
        fileEntity.setName(fileName);
        fileEntity.setCreationDate(new Date());
        fileEntity.setFileEncoding(Charsets.UTF_8.displayName());
        fileEntity.setType(fileType);

        return save(fileEntity);
    }

    /**
     * Deletes only the run's gold data file; its main data is left in place.
     */
    @Override
    public void cleanGoldFileEntity(Long runId) {
        fileRepository.deleteFileEntityByRunId(runId, FileDataType.GOLD_DATA);
    }

    @Override
    public List<Long> filterRunIdsByDataExist(List<Long> runIdsForCheck, List<FileDataType> dataTypes) {
        return fileRepository.filterRunIdsByFileExist(runIdsForCheck, dataTypes);
    }

    @Override
    public void setNewFileForRun(String fileUuid, Long runId) {
        // The run's current main data file is deleted before the uploaded file is converted, so
        // the run does not end up with two main data files.
        fileRepository.deleteFileEntityByRunId(runId, FileDataType.MAIN_DATA);
        fileRepository.convertFileToFileEntityWithRun(fileUuid, runId);
    }

    @Override
    public void setNoDataFileForRun(Long id) {
        // Same order as setNewFileForRun: the old main data goes first, then the placeholder is
        // created, and only once it exists can it be converted by its uuid.
        fileRepository.deleteFileEntityByRunId(id, FileDataType.MAIN_DATA);

        FileBase fileBase = createNoDataUploadData();
        fileRepository.create(fileBase);

        fileRepository.convertFileToFileEntityWithRun(fileBase.getUuid(), id);
    }

    /**
     * Builds an unsaved placeholder upload whose content is a comma-separated CSV with the current
     * user name and the current time from Date.toString. Callers must persist it themselves.
     * getBytes uses the platform default charset.
     */
    @Override
    public FileBase createNoDataUploadData() {
        final String name = SecurityUtils.getCurrentUserName();
        final String date = new Date().toString();

        final StringWriter stringWriter = new StringWriter();
        try {
            writeNoDataContent(stringWriter, name, date);
        } catch (IOException e) {
            throw new RuntimeException("Unable to create no data file content", e);
        }

        final DataStore dataStore = new DataStore();
        dataStore.setValue(stringWriter.toString().getBytes());

        UploadData uploadData = new UploadData();
        uploadData.setUuid(UUIDUtils.generateUUID());
        uploadData.setDataStore(dataStore);
        uploadData.setCreationDate(new Date());
        uploadData.setName("NO DATA file.csv");
        uploadData.setSeparator(FileSeparatorEnum.COMMA.getSeparator());

        return uploadData;
    }

    @Override
    public void writeNoDataContent(Writer writer, String username, String date) throws IOException {
        // Closing the CSVWriter also closes the writer passed in. With opencsv's default quoting,
        // user "u" yields "start_date","author" on the first line and the quoted date and "u" on
        // the second.
        try(CSVWriter csvWriter = new CSVWriter(writer, FileSeparatorEnum.COMMA.getSeparator().charAt(0))){
            csvWriter.writeAll(Lists.newArrayList(
                    new String[]{"start_date", "author"},
                    new String[]{date, username}
            ));

        }
    }

	/**
	 * Description and data type are always set, while the run link is made only when a run is
	 * given.
	 */
	private void setUpRunInfo(final FileEntity fileEntity, Run run, FileDataType fileDataType,
			boolean replace) {
		fileEntity.getDataStore().setDescription(RUN_DATA_STORE_DESCRIPTION);
		fileEntity.setFileDataType(fileDataType);

		if (run != null) {
			fileEntity.setRun(run);

			final Set<FileEntity> files = run.getFiles();
			// A run without a file set gets a new one holding just this entity.
			if (files == null) {
				final Set<FileEntity> filesSet = new HashSet<>();
				filesSet.add(fileEntity);
				run.setFiles(filesSet);
			} else {
				if (replace) {
					// With replace, existing files of the same data type are removed first; adding
					// GOLD_DATA to a set with one MAIN_DATA and one GOLD_DATA file leaves the main
					// file plus the new gold one.
					files.removeIf(item -> item.getFileDataType() == fileDataType);
				}
				files.add(fileEntity);
			}
		}
	}

}
