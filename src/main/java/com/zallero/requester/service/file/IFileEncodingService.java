/*
 * Declares lookups of file encodings: all active CcFileEncoding entries and a single default one.
 */
package com.zallero.requester.service.file;

import com.zallero.requester.model.CcFileEncoding;

import java.util.List;

public interface IFileEncodingService {

    List<CcFileEncoding> getAllActive();

    CcFileEncoding getDefault();
}
