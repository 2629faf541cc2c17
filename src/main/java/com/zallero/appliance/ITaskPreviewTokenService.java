/*
 * Issues a preview token, which may throw ExecutionException, and checks one.
 */
package com.zallero.appliance;

import java.util.concurrent.ExecutionException;

public interface ITaskPreviewTokenService {
    String getToken() throws ExecutionException;

    boolean checkToken(String tokenToCheck);
}
