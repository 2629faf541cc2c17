/*
 * Message texts for automation failures; a {} in a text marks where one value, such as an instance
 * or a reason, is put in when the message is formatted.
 */
package com.zallero.requester.service.automation.constant;

public class AutomationErrorConstant {

    private AutomationErrorConstant() {
    }

    public static final String ERR_AUTOMATION_NOT_AVAILABLE = "Automation Service is currently not available. Please try again later";

    public static final String ERR_EVALUATE_AUTOMATION = "Failed to Evaluate Cognitive Bot. Reason: {}";
    public static final String ERR_TRAINING_NOT_AVAILABLE = "Training is not available for instance {}";

    public static final String ERR_EVALUATION_IN_PROCESS = "Cognitive Bot Evaluation is already in progress for: {}";


}
