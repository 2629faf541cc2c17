/*
 * Exposes a work setting's icon id; AbstractWorkSetting implements it.
 */
package com.zallero.requester.model.usecase;

public interface IWorkSetting {

    Long getIconId();
}
