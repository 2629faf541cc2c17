/*
 * Read-only contract with one lookup of an Image by Long id.
 */
package com.zallero.requester.service.usecase;

import com.zallero.requester.model.Image;

public interface IImageService {

	public Image getById(Long id);

}
