/*
 * Exposes only the generic IBaseService operations for FileEntity records keyed by Long.
 */
package com.zallero.requester.service.file;

import com.zallero.requester.model.FileEntity;
import com.zallero.requester.service.IBaseService;

public interface IFileEntityService extends IBaseService<FileEntity, Long> {
}
