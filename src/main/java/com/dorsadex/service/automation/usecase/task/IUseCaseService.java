/*
 * Contract for building a work setting from a named use-case folder under a given work category.
 */
package com.dorsadex.service.automation.usecase.task;

import com.zallero.requester.model.usecase.WorkCategory;
import com.zallero.requester.model.usecase.WorkSetting;

public interface IUseCaseService {
    WorkSetting createUseCase(String folder, WorkCategory workCategory);
}
