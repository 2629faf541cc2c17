/*
 * Declares the repository contract for CompositeStepLink entities keyed by Long ids, adding
 * nothing to the generic repository operations.
 */
package com.zallero.dorsadex.repository.campaign;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.CompositeStepLink;

public interface ICompositeStepLinkRepository extends IGenericRepository<CompositeStepLink, Long> {
}
