package com.zallero.requester.export.pdf.model.run;

import com.zallero.requester.dto.RunStatisticDTO;
import com.zallero.requester.export.pdf.tools.AbstractObjectReader;

import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The RunStatsXMLReader class is used to take the RunStatsModel (which acts as a data source)
 * and renders it into a PDF file
 *
 */

public class RunStatsXMLReader extends AbstractObjectReader {

    public void parse(InputSource input) throws IOException, SAXException {

        // Only the matching input source carries a model; any other source type is rejected with a
        // SAXException.
        if (input instanceof RunStatsInputSource) {
            parse(((RunStatsInputSource) input).getRunStatsModel());
        } else {
            throw new SAXException("Unsupported InputSource specified. Must be" +
                " a RunStatsInputSource");
        }

    }

    /**
     * Parses a RunStatsModel instance and generates SAX events from it.
     * @param runStatsModel the model to parse
     * @throws SAXException If an error occurs during serialization
     */
    public void parse(RunStatsModel runStatsModel) throws SAXException {

        if (runStatsModel == null) {
            throw new NullPointerException("Parameter runStatsModel must not be null");
        }
        if (handler == null) {
            throw new IllegalStateException("ContentHandler not set");
        }
        // Document events wrap generateFor so the body can also be emitted inside another
        // document.
        handler.startDocument();
        generateFor(runStatsModel);
        handler.endDocument();
    }

    /**
     * Generates SAX Events for a given RunStatsModel.
     * @param runStatsModel the model to process.
     * @throws SAXException If an error occurs during serialization
     */
    protected void generateFor(RunStatsModel runStatsModel) throws SAXException {

        if (runStatsModel == null) {
            throw new NullPointerException("Parameter runStatsModel must not be null");
        }
        if (handler == null) {
            throw new IllegalStateException("ContentHandler not set");
        }

        handler.startElement("runStats");
        RunStatisticDTO runStatisticsDTO = runStatsModel.getRunStatistics();
        // Each value is converted with toString, so a null bonus, count, liability or reward
        // throws a NullPointerException.
        handler.element("bonus", runStatisticsDTO.getBonus().toString());
        handler.element("count", runStatisticsDTO.getCountRecords().toString());
        handler.element("liability", runStatisticsDTO.getLiability().toString());
        handler.element("reward", runStatisticsDTO.getReward().toString());

        handler.endElement("runStats");

    }
}
