/*
 * Groups the IUseCaseBPService and IUseCaseService beans so UseCaseFactoryService reaches both
 * through one injected service; getters return the injected instances unchanged.
 */
package com.dorsadex.service.automation.usecase.aggregator;

import com.dorsadex.service.automation.usecase.bp.IUseCaseBPService;
import com.dorsadex.service.automation.usecase.task.IUseCaseService;

import org.springframework.stereotype.Service;

@Service
public class UseCaseGenerateService {

    private final IUseCaseBPService useCaseBPService;
    private final IUseCaseService useCaseService;

    public UseCaseGenerateService(IUseCaseBPService useCaseBPService, IUseCaseService useCaseService) {
        this.useCaseBPService = useCaseBPService;
        this.useCaseService = useCaseService;
    }

    public IUseCaseBPService getUseCaseBPService() {
        return useCaseBPService;
    }

    public IUseCaseService getUseCaseService() {
        return useCaseService;
    }

}
