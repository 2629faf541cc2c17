/*
 * Gives BaseService's generic operations a FileEntity repository to work on, by returning the
 * injected repository from getRepository.
 */
package com.zallero.requester.service.file.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.FileEntity;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.file.IFileEntityService;
import com.zallero.dorsadex.repository.file.IFileEntityRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FileEntityService extends BaseService<FileEntity, Long> implements IFileEntityService {

    @Autowired
    private IFileEntityRepository repo;

    @Override
    protected IGenericRepository<FileEntity, Long> getRepository() {
        return repo;
    }

}
