/*
 * Decides whether a template may be removed and how. Three usage services are queried first, and
 * any work setting, machine work setting or machine config that uses the template blocks deletion.
 * Otherwise the template is reloaded, then hard-deleted if it has no questions, or marked DELETED
 * when none of its questions is active. In every other case nothing changes and false is returned.
 * All steps run in one Spring transaction, opened at class level.
 */
package com.zallero.requester.service.template.impl;

import com.zallero.requester.model.Question;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.enums.EntityStatus;
import com.zallero.requester.service.template.ITemplateManagementService;
import com.zallero.requester.service.template.ITemplateService;
import com.zallero.requester.service.usecase.IMachineConfigService;
import com.zallero.requester.service.usecase.IMachineWorkSettingService;
import com.zallero.requester.service.usecase.IWorkSettingService;

import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class TemplateManagementService implements ITemplateManagementService {

	@Autowired
	private IWorkSettingService workSettingService;
	@Autowired
	private IMachineWorkSettingService machineWorkSettingService;
	@Autowired
	private IMachineConfigService machineConfigService;
	@Autowired
	private ITemplateService templateService;

	@Override
	public boolean delete(Template template) {
		Boolean result = Boolean.FALSE;

		if (workSettingService.getByTemplate(template).isEmpty()
				&& machineWorkSettingService.getByTemplate(template).isEmpty()
				&& machineConfigService.getByTemplate(template).isEmpty()) { //Check that no one use it

			// Reloaded by id so the question set comes from the stored entity, not from whatever
			// instance the caller passed in.
			template = templateService.getById(template.getId());
			Set<Question> questions = template.getQuestions();
			boolean noDepenedencies = CollectionUtils.isEmpty(questions);

			if (noDepenedencies) {
				templateService.delete(template);
				result = Boolean.TRUE;

			} else if (canSoftDeleteTemplate(questions)) {
				template.setStatus(EntityStatus.DELETED);
				templateService.save(template);
				result = Boolean.TRUE;
			}
		}
		return result;
	}

	/**
	 * Null entries are ignored and one ACTIVE question is enough to refuse. An empty set would
	 * allow, but delete only calls this for a non-empty set.
	 */
	private Boolean canSoftDeleteTemplate(Set<Question> questions) {
		for (Question question : questions) {
			if (question != null && question.getStatus() == EntityStatus.ACTIVE) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

}
