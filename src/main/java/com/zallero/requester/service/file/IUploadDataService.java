/*
 * Declares lookup of UploadData by a String UUID, plus deletion and save-or-update of an
 * UploadData.
 */
package com.zallero.requester.service.file;

import com.zallero.requester.model.UploadData;

public interface IUploadDataService {

    UploadData getByUUID(String uuid);

    void delete(UploadData uploadData);

    UploadData saveOrUpdate(UploadData uploadData);
}
