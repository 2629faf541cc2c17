package com.zallero.dorsadex.repository.file;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.CcFileEncoding;

/**
 * Generic repository for CcFileEncoding with an example-based lookup.
 */
public interface IFileEncodingRepository extends IGenericRepository<CcFileEncoding, Long> {

    /**
     * The first encoding matching the example's non-null properties, or null.
     */
    CcFileEncoding getByExample(CcFileEncoding example);
}
