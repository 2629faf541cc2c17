/*
 * Stores user notifications through the generic base service and looks them up by source id. A
 * budget-stop notification uses the qualification id of the run's question qualification-test
 * target as its source, and stores the run id as JSON params under RUN_ID. getBySourceId returns
 * only the entries for a source that are not closed.
 */
package com.zallero.requester.service.notification.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.UserNotification;
import com.zallero.requester.model.notification.NotificationType;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.notification.IUserNotificationService;
import com.zallero.dorsadex.repository.notification.IUserNotificationRepository;
import com.zallero.dorsadex.utils.gson.GsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class UserNotificationService extends BaseService<UserNotification, Long>
		implements IUserNotificationService {
	
	private static final String RUN_ID = "RUN_ID";
	
	@Autowired
	private IUserNotificationRepository repository;
	
	@Override
	protected IGenericRepository<UserNotification, Long> getRepository() {
		// The raw cast adapts the specific repository type to the generic repository type that
		// BaseService works with.
		return (IGenericRepository) repository;
	}
	
	@Override
	public void createStopByBudgetNotification(Run run) {
		UserNotification n = new UserNotification();
		n.setReason(NotificationType.STOP_TASK_BUDGET_LIMIT);
		// The run must have a question, a qualification-test target requirement and a
		// qualification; a null anywhere in this chain throws before anything is saved.
		n.setSourceId(run.getQuestion().getQualificationTestTargetRequirement().getQualification().getId());
		Map<String, String> map = new HashMap<String, String>();
		map.put(RUN_ID, run.getId().toString());
		// For a run with id 42, the params stored are {"RUN_ID":"42"}.
		String json = GsonUtils.GSON.toJson(map, GsonUtils.TYPE_MAP_STRING_STRING);
		n.setParams(json);
		save(n);
	}
	
	@Override
	public List<UserNotification> getBySourceId(Long sourceId) {
		SimpleCriteriaBuilder criteria = new SimpleCriteriaBuilder();
		// The two criteria are both added to one builder, so an entry for the given source is
		// returned only while its closed flag is false.
		criteria.add(SimpleCriteriaBuilder.Expression.forName("sourceId").eq(sourceId));
		criteria.add(SimpleCriteriaBuilder.Expression.forName("closed").eq(false));
		return repository.findAll(criteria);
	}
	
}
