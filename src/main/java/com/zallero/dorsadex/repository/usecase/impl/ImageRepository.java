/*
 * Spring repository bean for Image entities that satisfies the image interface entirely through
 * inherited generic behaviour.
 */
package com.zallero.dorsadex.repository.usecase.impl;

import com.zallero.dorsadex.repository.usecase.IImageRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.Image;
import org.springframework.stereotype.Repository;

@Repository
public class ImageRepository extends GenericRepository<Image, Long> implements IImageRepository {
}
