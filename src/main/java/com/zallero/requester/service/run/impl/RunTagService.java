/*
 * Suggests tag values that match partial text, and replaces a run's whole tag set from a
 * comma-separated string. updateRunTags deletes every existing tag of the run before it creates
 * one tag per non-blank piece, so a blank string clears all the run's tags.
 */
package com.zallero.requester.service.run.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunTag;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.run.IRunTagService;
import com.zallero.dorsadex.repository.run.IRunRepository;
import com.zallero.dorsadex.repository.run.IRunTagRepository;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RunTagService extends BaseService<RunTag, Long> implements IRunTagService {
    
    private static final Logger logger = LoggerFactory.getLogger(RunTagService.class);

	@Autowired
	private IRunTagRepository repository;
	
	@Autowired
	private IRunRepository runRepository;
	
	@Override
	@Transactional(readOnly = true)
	public List<String> findValuesByContentPart(String part, int maxRecords) {
		logger.trace("Tag suggestion retrieval for '{}'", part);
		return repository.findByContentPart(part, maxRecords);
	}
	
	@Override
    public List<RunTag> updateRunTags(Long runId, String tagsString) {
		List<RunTag> oldTags = repository.findByProperty("run.id", runId);
		
		List<RunTag> result = new ArrayList<RunTag>();
    	// Old tags are removed before the new ones are merged. Duplicate values are not collapsed,
    	// so "a,a" produces two tags.
    	repository.delete(oldTags);
    	Run run = runRepository.getById(runId);
    	if (StringUtils.isNotBlank(tagsString)){
    		// The splitter keeps empty pieces and surrounding spaces. " a, ,b" splits to " a", " "
    		// and "b"; the blank piece is skipped and the rest are trimmed to "a" and "b".
    		Iterable<String> newTags = Splitter.on(',').split(tagsString);
    		for (String tagValue : newTags) {
    			if(StringUtils.isNotBlank(tagValue))
    			{
    				RunTag tag = new RunTag();
    				tag.setRun(run);
    				tag.setValue(tagValue.trim());
    				// The instance returned by merge is collected, not the locally built one.
    				result.add(repository.merge(tag));
    			}
    		}
    		
    	}
    	return result;
    }

	@Override
	protected IGenericRepository<RunTag, Long> getRepository() {
		return repository;
	}
}
