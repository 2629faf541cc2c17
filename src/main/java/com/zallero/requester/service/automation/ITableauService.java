package com.zallero.requester.service.automation;

import com.zallero.requester.model.automation.AutomationConfig;
import com.zallero.requester.model.automation.AutomationConfiguration;
import com.zallero.requester.model.automation.Execution;
import com.zallero.requester.model.automation.PrecisionRecallCrossInitialValue;
import com.zallero.dorsadex.model.task.ExperimentData;

import java.util.List;

public interface ITableauService {

    /**
     * Return model name with it revision, which distinguishes first and second gen Tableaus
     * @return Tableau config
     */
    AutomationConfiguration getAutomationConfiguration(final AutomationConfig config);

    /**
     * Compare two experiments by username and password, thresholds and unique start date of experiment (fragment)
     *
     * @param url
     * @param username
     * @param password
     * @return 0 - if experiments are the same, 1 - if experiment has improvements, -1 if degradations
     */
    int compareExperiments(String url, String username, String password, String startDate,
                                  Double expectedAccuracyMetric, Boolean needCallEvalJob) throws Exception;

    /**
     * Get initial precision of experiment
     * @param url
     * @param testId
     * @return initial precision
     */
    Double getInitPrecision(String url, String testId);

    /**
     * Returns the precision and recall values at the given threshold for the test.
     */
    List<PrecisionRecallCrossInitialValue> getPrecisionRecallPoint(final String url, final String testId, final String threshold);

    boolean isNewWidgetAvailable(String url, String testId);

    List<Execution> getExecutionHistory(String exeId);

    List<ExperimentData> getExperimentGroupsByFragment(final String url, final boolean isNewType);

    void uploadEvalResults(final String id);
}
