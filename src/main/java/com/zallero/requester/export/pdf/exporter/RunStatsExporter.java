/*
 * Produces a run-statistics PDF: transform must receive a RunStatisticDTO, which is wrapped in a
 * RunStatsModel and rendered with the run-stats stylesheet from the classpath.
 */
package com.zallero.requester.export.pdf.exporter;

import com.zallero.requester.dto.RunStatisticDTO;
import com.zallero.requester.export.pdf.model.run.RunStatsModel;

import org.springframework.stereotype.Service;

@Service
public class RunStatsExporter extends PdfExporter {
    private static final String RUN_STATS_TEMPLATE = "classpath:/templates/pdf/run-stats.xsl";

    @Override
    protected void setModel(Object obj) {
        model = new RunStatsModel();
        ((RunStatsModel) model).setRunStatistics((RunStatisticDTO) obj);
    }

    @Override
    protected String getTemplate() {
        return RUN_STATS_TEMPLATE;
    }
}
