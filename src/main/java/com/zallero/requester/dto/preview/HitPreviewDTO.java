package com.zallero.requester.dto.preview;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;

/**
 * The preview of a hit: one column per worker with the status of the assignment, and the results of each data item.
 */
public class HitPreviewDTO {

    /**
     * Insertion-ordered by worker native id; a repeated worker keeps its first position. Both
     * collections are final and filled through the getters.
     */
    private final Map<String, AwsHitAssignmentProcessingStatus> columns = new LinkedHashMap<>();
    private final List<QuestionResultDTO> questions = new ArrayList<>();

    public Map<String, AwsHitAssignmentProcessingStatus> getColumns() {
        return columns;
    }

    public List<QuestionResultDTO> getQuestions() {
        return questions;
    }
}
