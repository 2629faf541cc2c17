package com.zallero.requester.service.account;

import com.zallero.account.model.License;
import com.zallero.requester.service.IBaseService;

import java.util.List;

public interface ILicenseService extends IBaseService<License, Long> {

    /**
     * Returns license specified with UUID.
     * If @param active is set to true, method will search for currently active license with UUID that matches @param uuid
     * otherwise it will return the last created license that has UUID equal to @param uuid.
     */
    License getByUUID(String uuid, boolean active);

    /**
     * The single-argument form of the lookup by UUID.
     */
    License getByUUID(String uuid);

    /**
     * Lists all licenses that are currently active.
     */
    List<License> getActive();

    /**
     * Lists the active licenses bound to the given access key.
     */
    List<License> findActiveByAccessKey(String accessKey);

    /**
     * Returns whether the license was disabled.
     */
    boolean disable(License license);

    void enable(Long id);
}
