/*
 * A mutable bean for one worker answer: the field code, the answer text, and the id of the data
 * item it belongs to.
 */
package com.zallero.dorsadex.worker.fitness.request;

public class FieldAnswer {

    private String code;
    private String workerAnswer;
    private long dataItemId;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getWorkerAnswer() {
        return workerAnswer;
    }

    public void setWorkerAnswer(String workerAnswer) {
        this.workerAnswer = workerAnswer;
    }

    public long getDataItemId() {
        return dataItemId;
    }

    public void setDataItemId(long dataItemId) {
        this.dataItemId = dataItemId;
    }
}
