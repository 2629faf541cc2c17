/*
 * Writes audit records through the audit repository, turning events into an entity id, an audit
 * type, a JSON payload from the shared Gson instance, an action and an authentication id. The
 * generic create and revision methods pass straight through. The record helpers first load or
 * inspect the related campaign or assignment to build the payload. As a transactional Spring
 * service, each call joins the caller's transaction or opens its own.
 */
package com.zallero.requester.service.audit.impl;

import com.zallero.audit.custom.AuditActionEnum;
import com.zallero.audit.custom.AuditData;
import com.zallero.audit.custom.AuditTypeEnum;
import com.zallero.repository.IGenericRepository;
import com.zallero.repository.audit.custom.Auditable;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.json.JsonAssignment;
import com.zallero.requester.model.json.JsonCampaignTab;
import com.zallero.requester.model.json.JsonSecureEntry;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.audit.IAuditService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.dorsadex.repository.audit.IAuditRepository;
import com.zallero.dorsadex.repository.campaign.ICampaignRepository;
import com.zallero.dorsadex.utils.gson.GsonUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class AuditService extends BaseService<AuditData, Long> implements IAuditService {

	@Autowired
	private IAuditRepository auditRepository;

	@Autowired
	private ICampaignRepository campaignRepository;

	@Autowired
	private IRunService runService;

	@Autowired
	private HttpServletRequest request;

	@Override
	public List<AuditData> getTwoLastRevisions(AuditTypeEnum entityType, String entityId, Long revision) {
		return auditRepository.getTwoLastRevisions(entityType, entityId, revision);
	}

	@Override
	public void create(Auditable auditable, AuditActionEnum action, String authenticationId) {
		auditRepository.create(auditable, action, authenticationId);
	}

	@Override
	public void create(String entityId, AuditTypeEnum type, String data, AuditActionEnum action, String authenticationId) {
		auditRepository.create(entityId, type, data, action, authenticationId);
	}

	@Override
	protected IGenericRepository<AuditData, Long> getRepository() {
		// The raw cast adapts the audit repository to the generic repository type the base class
		// needs.
		return (IGenericRepository) auditRepository;
	}

	@Override
	public void createTabRecord(String activeTab, Campaign campaign, AuditTypeEnum type, final String referer, String authenticationId) {
		Long campaignId = campaign.getId();
		// A campaign with a null id yields no record at all.
		if (campaignId != null) {
			// The campaign is reloaded by id and its runs are initialized before serializing, so
			// the payload is built from the loaded copy, not from the argument.
			Campaign loadedCampaign = campaignRepository.getById(campaignId);
			runService.initRunCampaigns(loadedCampaign);
			String data = GsonUtils.GSON.toJson(new JsonCampaignTab(referer, activeTab, loadedCampaign));
			auditRepository.create(campaignId, type, data, AuditActionEnum.VIEWED, authenticationId);
		}
	}

	@Override
	public void createUserPasswordChangeRecord(Long userId, String authenticationId) {
		// Password changes store a null payload; only the user id, type and action are kept.
		auditRepository.create(userId, AuditTypeEnum.USER_PASSWORD, null, AuditActionEnum.UPDATED, authenticationId);
	}

	@Override
	public void createSecureStorageRecord(String alias, String viewed, AuditActionEnum auditAction, String authenticationId) {
		JsonSecureEntry jsonSecureEntry;
		// A null or empty viewed value falls back to the no-argument JSON entry.
		if (StringUtils.isNotEmpty(viewed)) {
			jsonSecureEntry = new JsonSecureEntry(viewed);
		} else {
			jsonSecureEntry = new JsonSecureEntry();
		}
		String jsonContent = GsonUtils.GSON.toJson(jsonSecureEntry);
		auditRepository.create(alias, AuditTypeEnum.SECURE_ENTRY, jsonContent, auditAction, authenticationId);
	}

	@Override
	public void createDeleteBusinessProcessRecord(Campaign campaign, String authenticationId) {
		if(campaign != null) {
			// A plain campaign is a TASK; a composite one is a BUSINESS_PROCESS only with the new
			// workflow, else type stays null and nothing is recorded.
			AuditTypeEnum type = null;
			Long id = campaign.getId();
			if (campaign.isComposite()) {
				if(campaign.isNewWorkflow()) {
					type = AuditTypeEnum.BUSINESS_PROCESS;
				}
			} else {
				type = AuditTypeEnum.TASK;
			}

			if (type != null && id != null) {
				// Deletions store an empty JSON object as the payload.
				auditRepository.create(id, type, "{}", AuditActionEnum.DELETED, authenticationId);
			}
		}
	}

    @Override
    public void createDeleteInconsistentAssignmentRecord(AwsHitAssignment removedAssignment) {
        String jsonContent = GsonUtils.GSON.toJson(new JsonAssignment(removedAssignment));
        // Both the assignment and its id are dereferenced, so neither may be null.
        String id = removedAssignment.getId().toString();
        auditRepository.create(id, AuditTypeEnum.INCONSISTENT_ASSIGNMENT, jsonContent, AuditActionEnum.DELETED, "system");
    }
}
