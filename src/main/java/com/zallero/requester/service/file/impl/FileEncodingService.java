/*
 * Looks up file encoding options through the repository by example, to list the ones in use and to
 * pick the default.
 */
package com.zallero.requester.service.file.impl;

import com.zallero.requester.model.CcFileEncoding;
import com.zallero.requester.service.file.IFileEncodingService;
import com.zallero.dorsadex.repository.file.IFileEncodingRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class FileEncodingService implements IFileEncodingService {
    @Autowired
    private IFileEncodingRepository fileEncodingRepository;

    @Override
    @Transactional(readOnly = true)
    public List<CcFileEncoding> getAllActive() {
        // Only the inUse flag is set on the probe, so the query returns every encoding marked in
        // use.
        final CcFileEncoding sample = new CcFileEncoding();
        sample.setInUse(true);

        return fileEncodingRepository.findByExample(sample);
    }

    @Override
    @Transactional(readOnly = true)
    public CcFileEncoding getDefault() {
        // The default is the record whose encoding value is exactly "UTF-8"; the repository's
        // getByExample decides what happens when none or several match.
        final CcFileEncoding example = new CcFileEncoding();
        example.setEncodingValue("UTF-8");

        return fileEncodingRepository.getByExample(example);
    }
}
