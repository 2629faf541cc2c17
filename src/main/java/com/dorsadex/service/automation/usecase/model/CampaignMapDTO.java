/*
 * Holds a block size, a step index, a step position enum and a deleted flag as mutable fields; a
 * new instance reports 0, 0, null and false.
 */
package com.dorsadex.service.automation.usecase.model;

import com.zallero.requester.model.enums.StepPositionEnum;

public class CampaignMapDTO {

    private int blockSize;
    /**
     * The isDeleted field gives the accessors isDeleted() and setDeleted(boolean), so
     * introspection sees a property named deleted.
     */
    private boolean isDeleted;
    private int stepIndex;
    private StepPositionEnum stepPosition;

    public int getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public int getStepIndex() {
        return stepIndex;
    }

    public void setStepIndex(int stepIndex) {
        this.stepIndex = stepIndex;
    }

    public StepPositionEnum getStepPosition() {
        return stepPosition;
    }

    public void setStepPosition(StepPositionEnum stepPosition) {
        this.stepPosition = stepPosition;
    }
}
