/*
 * Contract for starting a bundle import and checking whether repository import is possible.
 */
package com.dorsadex.service.machine.bundle;

public interface IMachineConfigBundleService {
    void startImportMachineConfigBundles();

    boolean isImportFromRepositoryAvailable();
}
