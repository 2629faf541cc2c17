/*
 * Query parameter names for experiment name, experiment group, precision and target precision in a
 * Tableau query.
 */
package com.zallero.requester.service.automation.constant;

public class TableauQueryParam {

    private TableauQueryParam() {
    }

    public static final String EXPERIMENT_NAME = "experiment_name";
    public static final String EXPERIMENT_GROUP = "experiment_group";
    public static final String PRECISION = "precision";
    public static final String TARGET_PRECISION = "target_precision";
}
