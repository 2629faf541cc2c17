package com.zallero.dorsadex.repository.file;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.FileEntity;

/**
 * Generic repository for FileEntity, keyed by Long.
 */
public interface IFileEntityRepository extends IGenericRepository<FileEntity, Long> {
}
