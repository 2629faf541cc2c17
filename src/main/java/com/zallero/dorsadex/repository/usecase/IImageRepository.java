/*
 * Repository contract for Image entities keyed by Long, with no methods beyond the generic
 * repository.
 */
package com.zallero.dorsadex.repository.usecase;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.Image;

public interface IImageRepository extends IGenericRepository<Image, Long> {
}
