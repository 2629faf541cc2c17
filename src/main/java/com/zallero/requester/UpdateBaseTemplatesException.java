package com.zallero.requester;

/**
 * Exception is used when templates was unable to update.
 * 
 *
 */
public class UpdateBaseTemplatesException extends Exception {
    /**
     * Fixed serial version so serialized instances stay compatible while the class shape is
     * unchanged.
     */
    private static final long serialVersionUID = 2486874233655861235L;
}
