/*
 * Contract for building one use case for a given work category.
 */
package com.dorsadex.service.automation.usecase.bp;

import com.zallero.requester.model.usecase.WorkCategory;

public interface IUseCaseBPService {

    void createBPUseCase(WorkCategory workCategory);

}
