/*
 * Service contract for writing and reading audit records of type AuditData, built on the generic
 * base service. Callers record either an Auditable entity or a raw entity id with a type,
 * serialized data and an action. Helpers cover tab views, secure storage, password changes,
 * process deletion and removal of inconsistent assignments.
 */
package com.zallero.requester.service.audit;

import com.zallero.audit.custom.AuditActionEnum;
import com.zallero.audit.custom.AuditData;
import com.zallero.audit.custom.AuditTypeEnum;
import com.zallero.repository.audit.custom.Auditable;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.service.IBaseService;

import java.util.List;

public interface IAuditService extends IBaseService<AuditData, Long> {

	List<AuditData> getTwoLastRevisions(AuditTypeEnum entityType,  String entityId, Long revision);

    void create(Auditable auditable, AuditActionEnum action, String authenticationId);

    void create(String entityId, AuditTypeEnum audittypeenum, String data,
                               AuditActionEnum actionenum, String authenticationId);

    void createTabRecord(String activeTab, Campaign campaign, AuditTypeEnum type, final String referer, String authenticationId);

	void createSecureStorageRecord(String alias, String viewed, AuditActionEnum auditAction, String authenticationId);

    void createUserPasswordChangeRecord(Long userId, String authenticationId);

	void createDeleteBusinessProcessRecord(Campaign campaign, String authenticationId);

	/**
	 * Unlike the other record methods it takes no authentication id; the implementation records it
	 * under a fixed system id.
	 */
	void createDeleteInconsistentAssignmentRecord(AwsHitAssignment removedAssignment);
}
