/*
 * Unchecked exception carrying only a message, for failed data store renames.
 */
package com.zallero.requester.service.datastore.exception;

public class RenameDataStoreException extends RuntimeException {

    public RenameDataStoreException(String message) {
        super(message);
    }

}
