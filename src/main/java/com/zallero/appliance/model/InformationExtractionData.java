/*
 * Gathers information-extraction values into one insertion-ordered string-keyed map.
 * Caller-supplied answers sit beside flag entries stored under fixed keys. The constructor puts
 * the test-instruction and training flags in as false first, so those keys are always present and
 * appear first when the map is iterated.
 */
package com.zallero.appliance.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class InformationExtractionData implements Serializable {

    public static final String KEY_INFORMATION_EXTRACTION = "informationExtractionAnswer";
    public static final String KEY_GROUP = "group";
    public static final String KEY_TABS = "tabs";

    private static final String IS_TEST_INSTRUCTION = "isTestInstruction";
    private static final String TEST_INSTRUCTION_PARAMETERS = "testInstructionParameters";
    private static final String IS_TRAINING_IE = "isTraining";
    private static final String IS_TASK_COMPLETED_IE = "isTaskCompleted";

    /**
     * LinkedHashMap keeps first-insertion order. Putting an existing key again keeps its position
     * and only replaces its value.
     */
    private final Map<String, Object> data = new LinkedHashMap<>();

    public InformationExtractionData() {
        setTestInstruction(false);
        setTraining(false);
    }

    /**
     * putAll overwrites any existing key, including the flag keys, if answersMap uses the same
     * names.
     */
    public void addAnswers(Map<String, Object> answersMap) {
        data.putAll(answersMap);
    }

    public void setTestInstruction(boolean isInstruction) {
        data.put(IS_TEST_INSTRUCTION, isInstruction);
    }

    public void setTestInstructionParams(Map<String, Object> params) {
        data.put(TEST_INSTRUCTION_PARAMETERS, params);
    }

    public void setTraining(boolean isTraining) {
        data.put(IS_TRAINING_IE, isTraining);
    }

    public void setTaskCompeted(boolean taskCompeted) {
        data.put(IS_TASK_COMPLETED_IE, taskCompeted);
    }

    public Map<String, Object> getData() {
        return data;
    }
}
