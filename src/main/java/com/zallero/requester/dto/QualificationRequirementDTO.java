package com.zallero.requester.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import com.zallero.requester.model.Qualification;
import com.zallero.requester.model.QualificationRequirement;
import com.zallero.requester.model.enums.AwsComparatorTypeEnum;

/**
 * A copy of a qualification requirement (which qualification, compared how, with which value) that can be kept
 * apart from the requirement it was made from, for example on a task notification.
 */
@Embeddable
public class QualificationRequirementDTO implements Serializable {

    /**
     * Changing this id makes copies serialized before the change unreadable.
     */
    private static final long serialVersionUID = 1L;

    private Long requirementId;

    private Long qualificationId;

    private String qualificationUuid;

    /**
     * Stored by constant name, so renaming a constant of the enum breaks rows already stored;
     * reordering the constants does not.
     */
    @Enumerated(EnumType.STRING)
    private AwsComparatorTypeEnum comparatorType;

    private Integer value;

    /**
     * No-argument constructor needed for JPA to create the embeddable.
     */
    public QualificationRequirementDTO() {
    }

    /**
     * @param requirement the requirement to copy, with its id
     * @return the copy, or null for null
     */
    public static QualificationRequirementDTO convertToDto(QualificationRequirement requirement) {
        return convertToDto(requirement, true);
    }

    /**
     * @param requirements the requirements to copy
     * @param withId whether the copies keep the id of their requirement
     * @return the copies, in the order of the given requirements
     */
    public static List<QualificationRequirementDTO> convertToDto(Collection<QualificationRequirement> requirements,
            boolean withId) {
        // A null collection gives an empty list, never null.
        List<QualificationRequirementDTO> result = new ArrayList<>();
        if (requirements != null) {
            for (QualificationRequirement requirement : requirements) {
                QualificationRequirementDTO dto = convertToDto(requirement, withId);
                // Null requirements are skipped, so the result can be shorter than the input.
                if (dto != null) {
                    result.add(dto);
                }
            }
        }
        return result;
    }

    private static QualificationRequirementDTO convertToDto(QualificationRequirement requirement, boolean withId) {
        if (requirement == null) {
            return null;
        }
        QualificationRequirementDTO dto = new QualificationRequirementDTO();
        // Without withId, requirementId stays null.
        if (withId) {
            dto.setRequirementId(requirement.getId());
        }
        Qualification qualification = requirement.getQualification();
        // A requirement without a qualification leaves both the qualification id and UUID null.
        if (qualification != null) {
            dto.setQualificationId(qualification.getId());
            dto.setQualificationUuid(qualification.getUuid());
        }
        dto.setComparatorType(requirement.getComparatorType());
        dto.setValue(requirement.getValue());
        return dto;
    }

    public Long getRequirementId() {
        return requirementId;
    }

    public void setRequirementId(Long requirementId) {
        this.requirementId = requirementId;
    }

    public Long getQualificationId() {
        return qualificationId;
    }

    public void setQualificationId(Long qualificationId) {
        this.qualificationId = qualificationId;
    }

    public String getQualificationUuid() {
        return qualificationUuid;
    }

    public void setQualificationUuid(String qualificationUuid) {
        this.qualificationUuid = qualificationUuid;
    }

    public AwsComparatorTypeEnum getComparatorType() {
        return comparatorType;
    }

    public void setComparatorType(AwsComparatorTypeEnum comparatorType) {
        this.comparatorType = comparatorType;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Leaves out the requirement id and the qualification UUID.
        return "QualificationRequirementDTO [qualificationId=" + qualificationId + ", comparatorType=" + comparatorType
                + ", value=" + value + "]";
    }
}
