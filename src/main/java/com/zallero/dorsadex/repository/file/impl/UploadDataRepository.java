/*
 * Spring repository bean for UploadData keyed by Long, with no interface and no added queries.
 */
package com.zallero.dorsadex.repository.file.impl;

import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.UploadData;

import org.springframework.stereotype.Repository;

@Repository
public class UploadDataRepository extends GenericRepository<UploadData, Long> {
}
