/*
 * Stores queued assignment jobs and reads them back. A processing context's string assignment data
 * and parameter map become an AssignmentForHitJob row: the hit is resolved through the endpoint
 * task service and the parameters are stored as JSON. The reverse mapping rebuilds a context from
 * every stored row and includes the row's job id. Deletion is by job id. The count methods build
 * optional equality filters on the job's hit, run, campaign, item or worker, then ask the
 * repository for a count. Writing reads the same six assignment data keys that reading fills in.
 */
package com.dorsadex.service.hit;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.service.task.IEndpointTaskService;
import com.zallero.dorsadex.model.hit.AssignmentForHitJob;
import com.zallero.dorsadex.model.hit.AssignmentForHitJobMeta;
import com.dorsadex.common.utils.GsonUtils;
import com.dorsadex.repository.hit.AssignmentForHitJobRepository;
import com.dorsadex.service.hit.model.AssignmentForHitProcessingContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AssignmentForHitJobServiceImpl implements AssignmentForHitJobService {
    private static final Logger logger = LoggerFactory.getLogger(AssignmentForHitJobServiceImpl.class);

    private final AssignmentForHitJobRepository assignmentForHitJobRepository;
    private final IEndpointTaskService endpointTaskService;

    @Autowired
    public AssignmentForHitJobServiceImpl(AssignmentForHitJobRepository assignmentForHitJobRepository,
                                          IEndpointTaskService endpointTaskService) {
        this.assignmentForHitJobRepository = assignmentForHitJobRepository;
        this.endpointTaskService = endpointTaskService;
    }

    @Override
    public AssignmentForHitJob addAssignmentForHitJob(AssignmentForHitProcessingContext assignmentForHitProcessingContext) {
        AssignmentForHitJob assignmentForHitJob = createAssignmentForHitJobObject(assignmentForHitProcessingContext);
        assignmentForHitJobRepository.saveOrUpdate(assignmentForHitJob);

        String msgFormat = "Save assignment job for assignmentId '{}' : {}";
        // At trace level the fuller toTraceString form is logged; otherwise the entity's toString
        // goes to debug, which the logger still drops when debug is off.
        if (logger.isTraceEnabled()) {
            logger.trace(msgFormat, assignmentForHitJob.getAssignmentId(), assignmentForHitJob.toTraceString());
        } else {
            logger.debug(msgFormat, assignmentForHitJob.getAssignmentId(), assignmentForHitJob);
        }
        return assignmentForHitJob;
    }

    @Override
    public void removeAssignmentForHitJob(Long hitJobId) {
        // Looks the row up by id and passes the loaded entity to delete.
        assignmentForHitJobRepository.delete(assignmentForHitJobRepository.getById(hitJobId));
    }

    @Override
    public List<AssignmentForHitProcessingContext> getAssignmentForHitJobs() {
        // Reads every queued row with no filter, so each call returns the whole queue.
        List<AssignmentForHitJob> assignmentForHitJobs = assignmentForHitJobRepository.findAll();
        return assignmentForHitJobs.stream()
                .map(assignmentForHitJob -> {
                    Map<String, String> assignmentData = new HashMap<>();
                    assignmentData.put("workerId", assignmentForHitJob.getWorkerId());
                    assignmentData.put("submissionUUID", assignmentForHitJob.getSubmissionUUID());
                    assignmentData.put("assignmentId", assignmentForHitJob.getAssignmentId());
                    // The hit id is turned into a string because the assignment data map holds
                    // only strings.
                    assignmentData.put("hitId", String.valueOf(assignmentForHitJob.getAwsHit().getId()));
                    assignmentData.put("assignmentAcceptTime", assignmentForHitJob.getAssignmentAcceptTime());
                    assignmentData.put("licenseUUID", assignmentForHitJob.getLicenseUUID());
                    // The job id goes into the context so that processing can delete this row
                    // after it succeeds.
                    return AssignmentForHitProcessingContext.newBuilder()
                            .assignmentForHitJobId(assignmentForHitJob.getId())
                            .assignmentData(assignmentData)
                            .paramData(GsonUtils.GSON.fromJson(assignmentForHitJob.getParamData(), Map.class))
                            .build();
                })
                .collect(Collectors.toList());
    }

    /**
     * Copies the assignmentData entries onto a new entity; a missing key gives null for that
     * field, since Map.get returns null.
     */
    private AssignmentForHitJob createAssignmentForHitJobObject(AssignmentForHitProcessingContext assignmentForHitProcessingContext) {
        AssignmentForHitJob assignmentForHitJob = new AssignmentForHitJob();
        Map<String, String> assignmentData = assignmentForHitProcessingContext.getAssignmentData();
        assignmentForHitJob.setWorkerId(assignmentData.get("workerId"));
        assignmentForHitJob.setSubmissionUUID(assignmentData.get("submissionUUID"));
        assignmentForHitJob.setAssignmentId(assignmentData.get("assignmentId"));
        assignmentForHitJob.setAssignmentAcceptTime(assignmentData.get("assignmentAcceptTime"));
        // The hitId entry is used as an endpoint task native id, and that task's hit becomes the
        // job's hit; if the lookup returns null, the next line throws NullPointerException.
        EndpointTask endpointTask = endpointTaskService.getByNativeId(assignmentData.get("hitId"));
        assignmentForHitJob.setAwsHit(endpointTask.getAwsHit());
        assignmentForHitJob.setLicenseUUID(assignmentData.get("licenseUUID"));
        // Parameters are kept as a JSON string and parsed back in getAssignmentForHitJobs.
        assignmentForHitJob.setParamData(GsonUtils.GSON.toJson(assignmentForHitProcessingContext.getParamData()));
        return assignmentForHitJob;
    }

    @Override
    public Long getCountOfJobs(Long hitId) {
        // Counts rows whose hit id equals hitId, following the meta path from the job to its hit's
        // id.
        return assignmentForHitJobRepository.countByProperty(
                AssignmentForHitJobMeta.awsHit().id(),
                hitId
        );

    }

    @Override
    public int getCountOfJobsByRun(Long runId, String workerId) {
        // Each non-null argument adds one equality condition; passing both as null adds none.
        SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance();
        if (runId != null) {
            criteria.add(
                    SimpleCriteriaBuilder.Expression.forName(
                            AssignmentForHitJobMeta.awsHit().run().id(), true
                    ).eq(runId)
            );
        }
        if (workerId != null) {
            criteria.add(
                    SimpleCriteriaBuilder.Expression.forName(
                            "workerId", true
                    ).eq(workerId));
        }
        return assignmentForHitJobRepository.getCountByCriteria(criteria);
    }

    @Override
    public int getCountOfJobsByCampaign(Long campaignId, Boolean isSingleCampaign, String workerId) {
        SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance();
        // The campaign filter needs both campaignId and isSingleCampaign; if either is null it is
        // skipped entirely, so campaignId 7 with isSingleCampaign null filters by worker alone.
        if (campaignId != null && isSingleCampaign != null) {
            // True matches the campaign directly on the hit's run; false matches it through the
            // run's campaignMap.
            if (isSingleCampaign) {
                criteria.add(
                        SimpleCriteriaBuilder.Expression.forName(
                                AssignmentForHitJobMeta.awsHit().run().campaign()
                                        .id(),
                                true
                        ).eq(campaignId)
                );
            } else {
                criteria.add(
                        SimpleCriteriaBuilder.Expression.forName(
                                AssignmentForHitJobMeta.awsHit().run().campaignMap().campaign()
                                        .id(), true
                        ).eq(campaignId)
                );
            }
        }
        if (workerId != null) {
            criteria.add(
                    SimpleCriteriaBuilder.Expression.forName(
                            "workerId", true
                    ).eq(workerId)
            );
        }
        return assignmentForHitJobRepository.getCountByCriteria(criteria);
    }

    @Override
    public int getCountOfJobsByUseCase(Long itemId, String workerId) {
        SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance();
        // itemId is matched against the item id of the hit's questions.
        if (itemId != null) {
            criteria.add(
                    SimpleCriteriaBuilder.Expression.forName(
                            AssignmentForHitJobMeta.awsHit().awsHitQuestions().itemId(), true
                    ).eq(itemId));
        }
        if (workerId != null) {
            criteria.add(
                    SimpleCriteriaBuilder.Expression.forName(
                            "workerId", true
                    ).eq(workerId));
        }
        return assignmentForHitJobRepository.getCountByCriteria(criteria);
    }
}
