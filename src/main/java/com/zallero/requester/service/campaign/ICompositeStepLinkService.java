/*
 * Declares the CompositeStepLink service with only the generic IBaseService operations and adds no
 * methods.
 */
package com.zallero.requester.service.campaign;

import com.zallero.requester.model.CompositeStepLink;
import com.zallero.requester.service.IBaseService;

public interface ICompositeStepLinkService extends IBaseService<CompositeStepLink, Long> {
}
