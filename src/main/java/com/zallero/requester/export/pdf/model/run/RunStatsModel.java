package com.zallero.requester.export.pdf.model.run;

import com.zallero.requester.dto.RunStatisticDTO;
import com.zallero.requester.export.pdf.model.IPdfModel;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

/**
 * Model class that represents the objects which would be used as data source
 * objects to build a Run Stats report (PDF).
 *
 */

public class RunStatsModel implements IPdfModel {

    /**
     * Must be set before parsing; the reader calls methods on it and on each of its values without
     * null checks.
     */
    private RunStatisticDTO runStatistics;

    /**
     * Gets the runStatistics
     * @return RunStatisticDTO
     */
    public RunStatisticDTO getRunStatistics() {

        return runStatistics;
    }

    /**
     * Sets the runStatistics
     * @param runStatistics
     */
    public void setRunStatistics(RunStatisticDTO runStatistics) {

        this.runStatistics = runStatistics;
    }

    /**
     * @see com.zallero.requester.export.pdf.model.IPdfModel#getSource()
     */
    public Source getSource() {
        // Always returns a new instance.
        return new SAXSource(new RunStatsXMLReader(), new RunStatsInputSource(this));
    }

}
