/*
 * Workflow versions of a composite campaign: new or old.
 */
package com.zallero.requester.model.enums;

public enum CompositeCampaignVersion {
    NEW_WORKFLOW,
    OLD_WORKFLOW
}
