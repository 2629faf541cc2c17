/*
 * Holds one question as serializable data: a string data map, its answer definitions, gold and
 * moderation settings, other workers' answers and a history of earlier data maps. getTopAnswers
 * filters the answer list through AnswerDTO.getTop, so setAnswers must have been given a list
 * first. Most collections start empty and are returned directly. allWorkerAnswers and
 * skipSubmitData have no setters and are filled through their getters.
 */
package com.zallero.appliance.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QuestionDTO implements Serializable {

    private static final long serialVersionUID = 8220535854142488503L;

    private String identifier;

    private Map<String, String> data = new HashMap<>();

    private boolean isGold = false;

    private boolean moderation;

    private List<String> moderationInputFields;

    private List<String> moderationOutputFields;

    private Integer qualificationTasksAmount;

    /**
     * Unlike the other collections, this starts as null, so getTopAnswers throws
     * NullPointerException until setAnswers supplies a list.
     */
    private List<AnswerDTO> answers;

    /**
     * Each string key maps to a string-to-string map. There is no setter, so entries are added
     * through the returned map.
     */
    private Map<String, Map<String, String>> allWorkerAnswers = new HashMap<>();

    private List<Map<String, String>> dataHistory = new ArrayList<>();
    
    /**
     * There is no setter, so callers add entries through the set that getSkipSubmitData returns.
     */
    private Set<String> skipSubmitData = new HashSet<>();
    
    private boolean instructionsView = false;

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public List<AnswerDTO> getAnswers() {
        return answers;
    }

    /**
     * Builds a new list on each call from the answers whose getTop is TRUE, keeping their order.
     * Answers that have a parentId, or whose isTop is FALSE, are left out. Unboxing the result is
     * always possible because getTop never returns null, but a null element in answers throws.
     */
    public List<AnswerDTO> getTopAnswers() {
        List<AnswerDTO> result = new ArrayList<>();
        for (AnswerDTO dto : answers) {
            if (dto.getTop()) {
                result.add(dto);
            }
        }
        return result;
    }

    public void setAnswers(List<AnswerDTO> answers) {
        this.answers = answers;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public boolean isGold() {
        return isGold;
    }

    public void setGold(boolean isGold) {
        this.isGold = isGold;
    }

    public Integer getQualificationTasksAmount() {
        return qualificationTasksAmount;
    }

    public void setQualificationTasksAmount(Integer qualificationTasksAmount) {
        this.qualificationTasksAmount = qualificationTasksAmount;
    }

    public boolean isModeration() {
        return moderation;
    }

    public void setModeration(boolean moderation) {
        this.moderation = moderation;
    }

    public List<String> getModerationInputFields() {
        return moderationInputFields;
    }

    public void setModerationInputFields(List<String> moderationInputFields) {
        this.moderationInputFields = moderationInputFields;
    }

    public List<String> getModerationOutputFields() {
        return moderationOutputFields;
    }

    public void setModerationOutputFields(List<String> moderationOutputFields) {
        this.moderationOutputFields = moderationOutputFields;
    }

    public Map<String, Map<String, String>> getAllWorkerAnswers() {
        return allWorkerAnswers;
    }

    public List<Map<String, String>> getDataHistory() {
        return dataHistory;
    }

    public void setDataHistory(List<Map<String, String>> dataHistory) {
        this.dataHistory = dataHistory;
    }

    public Set<String> getSkipSubmitData() {
        return skipSubmitData;
    }

    public boolean isInstructionsView() {
        return instructionsView;
    }

    public void setInstructionsView(boolean instructionsView) {
        this.instructionsView = instructionsView;
    }
}
