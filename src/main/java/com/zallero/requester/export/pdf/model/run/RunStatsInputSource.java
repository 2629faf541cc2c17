package com.zallero.requester.export.pdf.model.run;

import org.xml.sax.InputSource;

/**
 * Helper object for the SAX framework
 */
public class RunStatsInputSource extends InputSource {

    /**
     * Held by reference; changes to the model before parsing are visible to the reader.
     */
    private RunStatsModel runStatsModel;

    /**
     * Convenience constructor
     */
    public RunStatsInputSource(RunStatsModel runStatsModel) {

        this.runStatsModel = runStatsModel;
    }

    /**
     * Returns the runStatsModel
     * @return RunStatsModel
     */
    public RunStatsModel getRunStatsModel() {

        return runStatsModel;
    }

    /**
     * Sets the runStatsModel
     * @param runStatsModel the model
     */
    public void setRunStatsModel(RunStatsModel runStatsModel) {

        this.runStatsModel = runStatsModel;
    }
}
