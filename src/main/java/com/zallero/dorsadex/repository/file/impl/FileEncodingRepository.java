/*
 * Repository for file encodings that adds a query-by-example lookup returning a single match.
 */
package com.zallero.dorsadex.repository.file.impl;

import com.zallero.dorsadex.repository.file.IFileEncodingRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.CcFileEncoding;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class FileEncodingRepository extends GenericRepository<CcFileEncoding, Long> implements IFileEncodingRepository {

    @Override
    public CcFileEncoding getByExample(CcFileEncoding example) {
        // The inUse property is left out of the example match; the first match in findByExample's
        // order is returned, or null when none match.
        List<CcFileEncoding> result = findByExample(example, "inUse");
        return result.isEmpty() ? null : result.get(0);
    }
}
