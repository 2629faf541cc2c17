/*
 * Callback told a root run UUID and its business process's new status.
 */
package com.zallero.dorsadex.workflow;

import com.zallero.requester.model.enums.BusinessProcessStatusEnum;

public interface IBusinessProcessStatusChangeListener {

    void process(final String rootRunUuid, BusinessProcessStatusEnum newStatus);
}
