/*
 * Actions logged on a run; DELETE is the only constant.
 */
package com.zallero.requester.model.event;

public enum RunAction {
    DELETE
}
