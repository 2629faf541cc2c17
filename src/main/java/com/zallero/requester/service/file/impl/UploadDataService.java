/*
 * Thin layer over UploadDataRepository that finds an UploadData by its uuid property, deletes one,
 * or saves or updates one.
 */
package com.zallero.requester.service.file.impl;

import com.zallero.requester.model.UploadData;
import com.zallero.requester.service.file.IUploadDataService;
import com.zallero.dorsadex.repository.file.impl.UploadDataRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UploadDataService implements IUploadDataService {
    private final UploadDataRepository uploadDataRepository;

    @Autowired
    public UploadDataService(UploadDataRepository uploadDataRepository) {
        this.uploadDataRepository = uploadDataRepository;
    }

    @Override
    public UploadData getByUUID(String uuid) {
        return (UploadData) uploadDataRepository.getByProperty("uuid", uuid);
    }

    @Override
    public void delete(UploadData uploadData) {
        uploadDataRepository.delete(uploadData);
    }

    /**
     * Returns the same instance it was given, not anything from the repository.
     */
    @Override
    public UploadData saveOrUpdate(final UploadData uploadData) {
        uploadDataRepository.saveOrUpdate(uploadData);
        return uploadData;
    }
}
