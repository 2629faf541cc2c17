/*
 * Repository for recorder scripts whose only addition is a lookup by the uuid property, delegated
 * to the base class's getByProperty helper.
 */
package com.zallero.dorsadex.repository.recorder;

import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.RecorderScript;
import org.springframework.stereotype.Repository;

@Repository
public class RecorderScriptRepository extends GenericRepository<RecorderScript, Long> implements IRecorderScriptRepository {

    public RecorderScript findByUUID(String uuid) {
        return getByProperty("uuid", uuid);
    }
}
