package com.zallero.requester.service.client;

/**
 * The reply envelope of a remote service operation: its status (e.g. "OK" or "ERROR"), the error message and the result.
 */
public class OperationResult {

    /**
     * A plain string, not an enum, so any status the remote service sends is accepted.
     */
    private String status;
    private String errorMessage;
    /**
     * Untyped, so its class depends on the operation called; callers must cast it.
     */
    private Object result;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
