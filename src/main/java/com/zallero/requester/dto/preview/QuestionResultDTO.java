package com.zallero.requester.dto.preview;

import java.util.LinkedHashMap;
import java.util.Map;

import com.zallero.requester.model.AwsHitAssignment;

/**
 * The preview of one data item of a task: the answers of each worker by field name and the original data shown
 * in each worker column.
 */
public class QuestionResultDTO {

    private final Long dataItemId;
    private final Map<String, AnswerItemDTO> answers = new LinkedHashMap<>();
    private final Map<String, AnswerItemDTO> originalData = new LinkedHashMap<>();

    public QuestionResultDTO(Long dataItemId) {
        this.dataItemId = dataItemId;
    }

    /**
     * Adds the value a worker gave for a field.
     *
     * @return the item of the field
     */
    public AnswerItemDTO addValue(String name, String workerNativeId, AnswerValueDTO value) {
        // An item is created on the first value of a field, so fields keep the order of their
        // first value.
        AnswerItemDTO item = answers.get(name);
        if (item == null) {
            item = new AnswerItemDTO(name);
            answers.put(name, item);
        }
        item.addValue(workerNativeId, value);
        return item;
    }

    /**
     * Adds the original values of the data item to the column of the assignment's worker.
     */
    public void addOriginalData(Map<String, String> originalValues, AwsHitAssignment assignment) {
        // Neither the map nor the assignment may be null.
        for (Map.Entry<String, String> entry : originalValues.entrySet()) {
            AnswerItemDTO item = originalData.get(entry.getKey());
            if (item == null) {
                item = new AnswerItemDTO(entry.getKey());
                originalData.put(entry.getKey(), item);
            }
            // Each original value gets the assignment's status; a second call for the same worker
            // replaces that worker's values.
            item.addValue(assignment.getWorkerNativeId(), new AnswerValueDTO(entry.getValue(), assignment.getStatus()));
        }
    }

    public Long getDataItemId() {
        return dataItemId;
    }

    public Map<String, AnswerItemDTO> getAnswers() {
        return answers;
    }

    public Map<String, AnswerItemDTO> getOriginalData() {
        return originalData;
    }
}
