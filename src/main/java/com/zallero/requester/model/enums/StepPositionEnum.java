package com.zallero.requester.model.enums;

public enum StepPositionEnum {
    END,
    INTERMEDIATE,
    START,
    SUBEND;

    /**
     * The end step of the workflow.
     */
    public boolean isEnd() {
        return this == END;
    }

    /**
     * A step no other step follows: the end step, or the end of a sub-flow.
     */
    public boolean isFinal() {
        return this == END || this == SUBEND;
    }
}
