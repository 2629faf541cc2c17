/*
 * Declares the operation that carries out a computed OverwriteDelta for a user.
 */
package com.zallero.requester.service.project.overwrite;

public interface IOverwriteDeltaApplicationService {
    
    void applyDelta(OverwriteDelta delta, String stepDescription, String username);

}
