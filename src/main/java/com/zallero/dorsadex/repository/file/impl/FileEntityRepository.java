/*
 * Spring repository bean for FileEntity keyed by Long, implementing IFileEntityRepository through
 * GenericRepository alone.
 */
package com.zallero.dorsadex.repository.file.impl;

import com.zallero.dorsadex.repository.file.IFileEntityRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.FileEntity;

import org.springframework.stereotype.Repository;

@Repository
public class FileEntityRepository extends GenericRepository<FileEntity, Long> implements IFileEntityRepository {
}
