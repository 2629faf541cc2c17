/*
 * Looks up images by id for callers of the image service interface, passing the id directly to the
 * image repository inside a read-only transaction.
 */
package com.zallero.requester.service.usecase.impl;

import com.zallero.requester.model.Image;
import com.zallero.requester.service.usecase.IImageService;
import com.zallero.dorsadex.repository.usecase.IImageRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ImageService implements IImageService {
	@Autowired
	private IImageRepository imageRepository;
	
	@Override
	@Transactional(readOnly = true)
	public Image getById(Long id) {
		return imageRepository.getById(id);
	}
}
