/*
 * Creates, updates and reads WorkerQualification records, each holding a worker's score for a
 * custom qualification under a license and a sandbox flag. Both writes mark the source as EXTERNAL
 * with the license name, stamp a modification time and save through BaseService, which uses the
 * repository from getRepository. Most reads run in read-only transactions and hand the repository
 * either direct arguments or a property map whose keys are entity paths such as "worker.id".
 */
package com.zallero.requester.service.worker.impl;

import com.zallero.account.model.License;
import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.CustomQualification;
import com.zallero.requester.model.QualificationLicense;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.worker.IWorkerQualificationService;
import com.zallero.worker.model.Worker;
import com.zallero.worker.model.WorkerQualification;
import com.zallero.worker.model.enums.WorkerQualificationSourceType;
import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.dorsadex.repository.worker.IWorkerQualificationRepository;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * This service is responsible for workers' statuses, relevant to particular qualification.
 * 
 * @see Worker
 * @see WorkerQualification
 * 
 */
@Service
@Transactional
public class WorkerQualificationService extends BaseService<WorkerQualification, Long> implements IWorkerQualificationService {

	@Autowired
	private IWorkerQualificationRepository repository;

	@Override
	public WorkerQualification create(Integer score, Worker worker, CustomQualification qualification, License license, boolean sandbox) {
		WorkerQualification wq = new WorkerQualification();
		wq.setScore(score);
		Date now = new Date();
		wq.setCreationTime(now);
		wq.setModificationTime(now);
		wq.setWorker(worker);
		wq.setQualification(qualification);
		wq.setSandboxInd(sandbox);
		wq.setSourceType(WorkerQualificationSourceType.EXTERNAL);
		wq.setSourceName(license.getName());
		wq.setLicense(license);
		// The qualification type id is filled in only when the qualification has a license entry
		// for this license, and the sandbox flag chooses which id is taken. Without such an entry
		// the field stays unset.
		QualificationLicense qualificationLicense = qualification.getQualificationLicense(license);
		if (qualificationLicense != null) {
			wq.setQualificationTypeId(qualificationLicense.getQualificationTypeId(sandbox));
		}
		return save(wq);
	}

	@Override
	public WorkerQualification update(WorkerQualification wq, Integer score, License license) {
		// Reloading by id applies the change to the stored entity. Any unsaved edits on the passed
		// instance are dropped, and the creation time, worker, qualification and sandbox flag are
		// kept as stored.
		wq = getById(wq.getId());
		wq.setScore(score);
		wq.setSourceName(license.getName());
		wq.setSourceType(WorkerQualificationSourceType.EXTERNAL);
		wq.setModificationTime(new Date());
		return save(wq);
	}

	@Override
	@Transactional(readOnly = true)
	public List<WorkerQualification> getByQualificationTypeIdAndWorkers(String qualificationTypeId, Set<String> nativeWorkerIds, String ...eagerAttributes) {
		Map<String, Object> properties = new HashMap<String, Object>();
		// The whole set of native worker ids is passed as a single property value, next to the
		// type id.
		properties.put("worker.nativeWorkerId", nativeWorkerIds);
		properties.put("qualificationTypeId", qualificationTypeId);
		// eagerAttributes is passed straight through to findEagerByProperties.
		return repository.findEagerByProperties(properties, eagerAttributes);
	}

	@Override
	@Transactional(readOnly = true)
	public List<Object[]>  getRevisions(Long id) {
		return repository.getRevisions(id);
	}

	@Override
	@Transactional(readOnly = true)
	public List<WorkerQualification> getByWorkerIdForEnv(Long workerId, boolean sandbox, String licenseUUID) {
		// All three conditions go into one property map: worker id, sandbox flag and license UUID.
		Map<String, Object> properties = new HashMap<>();
		properties.put("worker.id", workerId);
		properties.put("sandboxInd", sandbox);
		properties.put("license.uuid", licenseUUID);
		return repository.findByProperties(properties);
	}

	@Override
	@Transactional(readOnly = true)
	public Map<String, Integer> getWorkerQualificationScores(Long workerId, boolean sandbox, String licenseUUID) {
		return repository.getWorkerQualificationScores(workerId, sandbox, licenseUUID);
	}

	@Override
	@Transactional(readOnly = true)
	public Map<String, Integer> getWorkerScores(Set<String> nativeWorkerIds, Set<String> licenseUUIDS, boolean sandbox, Long qualificationId) {
		// The worker ids, license UUIDs, sandbox flag and qualification id are all passed to one
		// repository call that returns scores keyed by string.
		return repository.getWorkerScores(nativeWorkerIds, licenseUUIDS, sandbox, qualificationId);
	}

	@Override
	protected IGenericRepository<WorkerQualification, Long> getRepository() {
		// The raw cast supplies BaseService with its generic repository, which is used by getById
		// and save above.
		return (IGenericRepository) repository;
	}

	@Override
	public int getQualifiedWorkerCount(CustomQualification qualification, Workforce workforce, boolean sandboxInd) {
		// Unlike the other reads, this count runs in the class-level transaction, which is not
		// read-only.
		return repository.getQualifiedWorkerCount(qualification, workforce, sandboxInd);
	}

}
