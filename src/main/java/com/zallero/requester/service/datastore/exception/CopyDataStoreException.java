/*
 * Unchecked exception carrying only a message, for failed data store copies.
 */
package com.zallero.requester.service.datastore.exception;

public class CopyDataStoreException extends RuntimeException {

    public CopyDataStoreException(String message) {
        super(message);
    }

}
