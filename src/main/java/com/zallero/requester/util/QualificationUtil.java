/*
 * Static helpers over qualification requirements, worker qualifications and assignment beans. Most
 * methods scan a collection and pick items by flags on the linked qualification: internal,
 * sandbox, custom, accuracy based, public or master. qualificationRequirementsChanged compares two
 * requirement sets by content. createAgreement builds an agreement-type custom qualification with
 * preset defaults.
 */
package com.zallero.requester.util;

import com.zallero.crowdcontrol.mturk.bean.AssignQualificationBean;
import com.zallero.requester.model.CustomQualification;
import com.zallero.requester.model.Qualification;
import com.zallero.requester.model.QualificationRequirement;
import com.zallero.requester.model.enums.QualificationGroupTypeEnum;
import com.zallero.requester.model.enums.QualificationTypeEnum;
import com.zallero.worker.model.WorkerQualification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class QualificationUtil {

    private QualificationUtil() {
    }

    /**
     * Keeps the beans whose qualification's internal flag equals the argument, in input order;
     * null or empty input gives an empty list.
     */
    public static List<AssignQualificationBean> getSpecificAssignmentBeans(List<AssignQualificationBean> qualificationBeans, boolean internal) {
        List<AssignQualificationBean> result = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(qualificationBeans)) {
            for (AssignQualificationBean qualificationBean : qualificationBeans) {
                WorkerQualification workerQualification = qualificationBean.getWorkerQualification();
                CustomQualification customQualification = workerQualification.getQualification();
                if (internal == customQualification.isInternal()) {
                    result.add(qualificationBean);
                }
            }
        }

        return result;
    }

    /**
     * Returns the first worker qualification that points at the same qualification id and has the
     * requested sandbox flag, or null when none matches.
     */
    public static WorkerQualification getExistingWorkerQualification(Set<WorkerQualification> workerQualifications, CustomQualification customQualification, boolean isSandbox) {
        for (WorkerQualification workerQualification : workerQualifications) {
            CustomQualification customWorkerQualification = workerQualification.getQualification();
            if (customWorkerQualification.getId().equals(customQualification.getId()) && workerQualification.getSandboxInd().equals(isSandbox)) {
                return workerQualification;
            }
        }
        return null;
    }

    public static String getAccuracyBasedQualificationUuid(Set<QualificationRequirement> qualificationRequirements) {
        Qualification qualification = getAccuracyBasedQualification(qualificationRequirements);
        if (qualification != null) {
            return qualification.getUuid();
        }
        return null;
    }

    /**
     * Returns the first custom, accuracy-based qualification met while iterating. When several
     * exist, which one wins depends on the set's iteration order.
     */
    public static Qualification getAccuracyBasedQualification(Set<QualificationRequirement> qualificationRequirements) {
        for (QualificationRequirement qr : qualificationRequirements) {
            // isCustom is checked first, so the cast to CustomQualification only runs on custom
            // qualifications.
            if (qr.getQualification().isCustom() && ((CustomQualification) qr.getQualification()).isAccuracyBased()) {
                return qr.getQualification();
            }

        }
        return null;
    }

    /**
     * Same test as getAccuracyBasedQualification, but it collects every match and keeps duplicates
     * when several requirements share a qualification.
     */
    public static List<Qualification> getAccuracyBasedQualifications(Set<QualificationRequirement> qualificationRequirements) {
        List<Qualification> abqs = new ArrayList<>();
        for (QualificationRequirement qr : qualificationRequirements) {
            if (qr.getQualification().isCustom() && ((CustomQualification) qr.getQualification()).isAccuracyBased()) {
                abqs.add(qr.getQualification());
            }

        }
        return abqs;
    }

    /**
     * Adds the public flag to the accuracy-based test and returns the match already cast.
     */
    public static CustomQualification getPublicAccuracyBasedQualification(Set<QualificationRequirement> qualificationRequirements) {
        for (QualificationRequirement qr : qualificationRequirements) {
            Qualification qualification = qr.getQualification();
            if (qualification.isCustom() && qualification.isPublic() && ((CustomQualification) qualification).isAccuracyBased()) {
                return (CustomQualification) qualification;
            }

        }
        return null;
    }

    /**
     * Results are collected into a set, so requirements sharing a uuid yield it only once.
     */
    public static Set<String> getAccuracyBasedQualificationUuids(Set<QualificationRequirement> qualificationRequirements) {
        Set<String> qualificationUUIDs = new HashSet<>();
        for (QualificationRequirement qr : qualificationRequirements) {
            if (qr.getQualification().isCustom() && ((CustomQualification) qr.getQualification()).isAccuracyBased()) {
                qualificationUUIDs.add(qr.getQualification().getUuid());
            }

        }

        return qualificationUUIDs;
    }

    /**
     * Returns true when exactly one side is empty or null, or when the sizes differ, and false
     * when both are empty. With equal sizes, every initial requirement must have a content-equal
     * partner in the new set. For example, {A, B} against copies {B', A'} gives false, while
     * replacing B by an unrelated C gives true.
     */
    public static boolean qualificationRequirementsChanged(Set<QualificationRequirement> initialRequirements, Set<QualificationRequirement> qualificationRequirements) {
        if ((CollectionUtils.isEmpty(initialRequirements) && CollectionUtils.isNotEmpty(qualificationRequirements)) || (CollectionUtils.isNotEmpty(initialRequirements) && CollectionUtils.isEmpty(qualificationRequirements))) {
            return true;
        } else if (CollectionUtils.isNotEmpty(initialRequirements) && CollectionUtils.isNotEmpty(qualificationRequirements)) {
            if (initialRequirements.size() == qualificationRequirements.size()) {
                Iterator<QualificationRequirement> originalIterator = initialRequirements.iterator();
                while (originalIterator.hasNext()) {
                    QualificationRequirement originalRequirement = originalIterator.next();
                    boolean isContain = false;
                    Iterator<QualificationRequirement> finalIterator = qualificationRequirements.iterator();
                    while (finalIterator.hasNext()) {
                        QualificationRequirement finalRequirement = finalIterator.next();
                        // The inner loop keeps scanning after a match; only whether any match was
                        // found matters.
                        if (originalRequirement.contentEqual(finalRequirement)) {
                            isContain = true;
                        }
                    }
                    if (!isContain) {
                        return true;
                    }
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an active, non-accuracy-based custom agreement with a 1800-second test duration and
     * a 1800-second retry delay, that is 30 minutes each. Other fields keep their defaults.
     */
    public static CustomQualification createAgreement() {
        CustomQualification agreement = new CustomQualification();
        agreement.setType(QualificationTypeEnum.CUSTOM);
        agreement.setGroupType(QualificationGroupTypeEnum.AGREEMENT);
        agreement.setActive(true);
        agreement.setTestDurationInSeconds(1800);
        agreement.setAccuracyBased(false);
        agreement.setRetryDelayInSeconds(1800L);
        return agreement;
    }

    /**
     * A master requirement counts only with a non-null value above zero, so a value of 0 or null
     * is ignored. This returns true exactly when getSizeMasterQualificationRequired would return
     * more than zero.
     */
    public static boolean isMasterQualificationRequired(Collection<QualificationRequirement> qualificationRequirements) {
        for(QualificationRequirement req : qualificationRequirements){
            if(req.getQualification().isMaster() && req.getValue() != null && req.getValue() > 0){
                return true;
            }
        }

        return false;
    }

    /**
     * Counts requirements that pass the same master test as isMasterQualificationRequired, so
     * several requirements on the same qualification are each counted.
     */
    public static int getSizeMasterQualificationRequired(Collection<QualificationRequirement> qualificationRequirements) {
        int size = 0;
        for(QualificationRequirement req : qualificationRequirements){
            if(req.getQualification().isMaster() && req.getValue() != null && req.getValue() > 0){
                size++;
            }
        }

        return size;
    }
}
