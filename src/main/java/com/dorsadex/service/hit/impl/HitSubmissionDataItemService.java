/*
 * Loads and updates hit submission data items. It parses a stored delimited file into data items,
 * merges a submission's key/value answers into an existing item, and finds an item by hit id.
 * Parsing reads the cached file record and hands it to the content converter. Merging changes
 * values in place and then rebuilds the item's JSON from them. Generic persistence comes from the
 * base service, through the repository returned by getRepository.
 */
package com.dorsadex.service.hit.impl;

import com.zallero.appliance.impl.NativeContentFileConverter;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.model.HitSubmissionDataItemValue;
import com.zallero.repository.IGenericRepository;
import com.zallero.requester.dto.SubmissionResultDTO;
import com.zallero.requester.model.FileBase;
import com.zallero.requester.model.ParsingCVSFileSource;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.file.IFileBaseService;
import com.zallero.dorsadex.repository.task.IHitSubmissionDataItemRepository;
import com.dorsadex.service.hit.IHitSubmissionDataItemService;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityExistsException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * File data loading service
 *
 */
@Service
public class HitSubmissionDataItemService extends BaseService<HitSubmissionDataItem, Long> implements IHitSubmissionDataItemService {
	private static final Logger logger = LoggerFactory.getLogger(HitSubmissionDataItemService.class);

    @Autowired
    private IFileBaseService fileService;
    @Autowired
    private NativeContentFileConverter nativeContentFileConverter;
    @Autowired
    private IHitSubmissionDataItemRepository repository;
    
    @Override
    public List<HitSubmissionDataItem> getHitSubmissionDataItemFromFile(Long fileId) {
        // The file is read from the cache. When it is absent, an EntityExistsException is thrown
        // whose message says the batch will be restarted, so callers never get an empty list.
        FileBase file = fileService.getByIdFromCache(fileId);
        if (file == null){
        	logger.warn("No file was found for #{}", fileId);
        	throw new EntityExistsException("No file was found for " + fileId + ". Batch will be restarted.");
        }
        // The column separator comes from the file record itself, not from a fixed value.
        final ParsingCVSFileSource parsedFileData = new ParsingCVSFileSource(file, file.getSeparator(), false);
        return nativeContentFileConverter.convertFile(parsedFileData).getResults();
    }

	@Override
	public void mergeSubmissionDtoToExistingTask(SubmissionResultDTO submission, HitSubmissionDataItem existingTasksData) {
		Map<String, String> submissionData = submission.getData();
		for (Map.Entry<String, String> entry : submissionData.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			// Lookup uses the key exactly as given, but a new value is stored under the
			// lower-cased key. For example, an unmatched "Name" is added as "name".
			HitSubmissionDataItemValue dataItemValue = existingTasksData.getValue(key);
			if (dataItemValue != null) {
				dataItemValue.setValue(value);
			} else {
				HitSubmissionDataItemValue newValue = new HitSubmissionDataItemValue(key.toLowerCase(), value);
				existingTasksData.getValues().add(newValue);
			}
		}
		// This runs after every entry is applied, so the JSON is rebuilt once from the final value
		// list.
		existingTasksData.updateJsonFromValues();
	}

	@Override
	public HitSubmissionDataItem getByHitId(Long id) {
		return repository.getByHitId(id);
	}

	@Override
	protected IGenericRepository<HitSubmissionDataItem, Long> getRepository() {
		return repository;
	}
}
