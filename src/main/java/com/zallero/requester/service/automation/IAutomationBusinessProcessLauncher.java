package com.zallero.requester.service.automation;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.FileData;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.automation.model.LaunchContext;

import java.util.Optional;

public interface IAutomationBusinessProcessLauncher {
    /**
     *  Dataset preparation (for suggestion or training).
     *  Creation of special type of run (according to PT mode: training or suggestion)
     *
     * @param authentication user
     * @param run {@link Run}
     * @param campaign {@link Campaign}
     * @param dataset {@link FileData}
     * @param learnMode learning mode flag
     * @return {@link LaunchContext}
     */
    LaunchContext prepareDataForLaunch(final String authentication, final Run run, Campaign campaign, FileData dataset, boolean learnMode);

    /**
     *  The comprehensive launcher of business process (suggestions or training)
     * @param launchContext {@link LaunchContext}
     * @return {@link Run}
     */
    Optional<Run> launch(LaunchContext launchContext);
}
