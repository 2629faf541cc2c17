/*
 * Turns a campaign profile model into SAX events, so that a JAXP transformation can read the model
 * as an XML document. parse unwraps the model from its input source, opens the document, has
 * generateFor write one campaignProfile element with child values, and closes the document. The
 * inherited content handler must be set before parsing. Percentages, totals and per-record cost
 * are derived here.
 */
package com.zallero.requester.export.pdf.model.campaign;

import com.zallero.requester.export.pdf.tools.AbstractObjectReader;
import com.zallero.requester.model.CampaignStatisticsReport;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The CampaignProfileXMLReader class is used to take the CampaignProfileModel (which acts as a data source) and
 * renders it into a PDF file
 *
 */
public class CampaignProfileXMLReader extends AbstractObjectReader {

    /** {@inheritDoc} */
    public void parse(InputSource input) throws IOException, SAXException {
        // Only the typed input source carries a model, so any other input source is rejected with
        // a SAXException.
        if (input instanceof CampaignProfileInputSource) {
            parse(((CampaignProfileInputSource) input).getCampaignProfileModel());
        } else {
            throw new SAXException("Unsupported InputSource specified. Must be" +
                    " a CampaignProfileInputSource");
        }
    }

    /**
     * Parses a CampaignProfileModel instance and generates SAX events from it.
     * @param campaignProfileModel the model to parse
     * @throws SAXException If an error occurs during serialization
     */
    public void parse(CampaignProfileModel campaignProfileModel) throws SAXException {

        // Both checks run before startDocument, so bad input fails before any event is emitted.
        if (campaignProfileModel == null) {
            throw new NullPointerException("Parameter campaignProfileModel must not be null");
        }
        if (handler == null) {
            throw new IllegalStateException("ContentHandler not set");
        }
        handler.startDocument();
        generateFor(campaignProfileModel);
        handler.endDocument();
    }

    /**
     * Generates SAX Events for a given CampaignProfileModel.
     * @param campaignProfileModel the model to process.
     * @throws SAXException If an error occurs during serialization
     */
    protected void generateFor(CampaignProfileModel campaignProfileModel) throws SAXException {

        // generateFor is protected and can be reached without parse, so it checks the same
        // preconditions.
        if (campaignProfileModel == null) {
            throw new NullPointerException("Parameter campaignProfileModel must not be null");
        }
        if (handler == null) {
            throw new IllegalStateException("ContentHandler not set");
        }

        handler.startElement("campaignProfile");

        CampaignStatisticsReport campaignStatistics = campaignProfileModel.getCampaignStatistics();
        handler.element("campaign", campaignStatistics.getCampaignName());
        // Tasks are accepted plus rejected; for example, 3 accepted and 1 rejected give 4.
        Long numberOfTasks = campaignStatistics.getAccepted() + campaignStatistics.getRejected();
        handler.element("numberOfTasks", numberOfTasks + "");

        // Adding 0.0 forces floating division: 3 of 4 gives 75.0, and 2 of 3 gives 66.67, which
        // the next line truncates to 66. A zero accepted count yields 0.0, which also avoids
        // dividing 0 by 0 when there are no tasks.
        Double acceptedPercentsDouble = campaignStatistics.getAccepted() == 0L ? 0.0 : 100.0 * ((0.0 + campaignStatistics.getAccepted()) / numberOfTasks);
        Long acceptedPercents = acceptedPercentsDouble.longValue();
        // The rejected share is the remainder, so both shares sum to 100 when both counts are
        // nonzero: 2 accepted and 1 rejected give 34, not 33.
        Long rejectedPercents = campaignStatistics.getRejected() == 0L ? 0L : 100L - acceptedPercents;

        //percents are conditional on numberOfTasks
        handler.element("acceptedPercents", acceptedPercents + "");
        handler.element("rejectedPercents", rejectedPercents + "");
        //raw data
        handler.element("accepted", campaignStatistics.getAccepted() + "");
        handler.element("rejected", campaignStatistics.getRejected() + "");

        handler.element("countRuns", campaignStatistics.getCountRuns() + "");
        Long questionCount = campaignStatistics.getQuestionCount();
        handler.element("questionCount", questionCount + "");
        handler.element("godQuestionCount", campaignStatistics.getGoldQuestionCount() + "");
        handler.element("workerCount", campaignStatistics.getWorkerCount() + "");

        //dates
        SimpleDateFormat formatter = new SimpleDateFormat("MM.dd.yyyy");
        Date startDate = campaignStatistics.getStartDate();
        // A missing date is written as an empty string.
        handler.element("startDate", startDate != null ? formatter.format(startDate) : "");
        Date endDate = campaignStatistics.getEndDate();
        handler.element("endDate", endDate != null ? formatter.format(endDate) : "");

        //$
        DecimalFormat decimalFormat = new DecimalFormat("$###,###.###");
        // liability, reward, bonus, total, cost/record
        handler.element("liability", decimalFormat.format(campaignStatistics.getLiability()));
        // The pattern gives a dollar sign, grouped digits and up to three decimals, so 1234.5
        // becomes $1,234.5.
        handler.element("reward", decimalFormat.format(campaignStatistics.getReward()));
        handler.element("bonus", decimalFormat.format(campaignStatistics.getBonus()));
        handler.element("bonusCount", campaignStatistics.getBonusCount() + "");
        // For example, liability 10, reward 2.5 and bonus 0 give 12.5.
        Double grandTotal = campaignStatistics.getLiability() + campaignStatistics.getReward() + campaignStatistics.getBonus();
        handler.element("grandTotal", decimalFormat.format(grandTotal));
        //calculated
        Double perRecordCost = null;
        // Cost stays null when the question count is missing or zero, which avoids dividing by
        // zero; 12.5 over 5 questions gives $2.5.
        if (questionCount != null) {
            perRecordCost = questionCount > 0L ? (grandTotal / questionCount) : null;
        }
        handler.element("perRecordCost", perRecordCost != null ? decimalFormat.format(perRecordCost) : null);

        handler.endElement("campaignProfile");
    }
}
