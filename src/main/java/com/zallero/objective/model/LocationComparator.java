/*
 * Treats two answers as equal when both hold a latitude and longitude pair and the points lie
 * within an authorized distance in metres of each other. The constructors or initialize set the
 * separator regex and the allowed distance. compare parses both values, passes the four
 * coordinates to distance, records a statistics item through the base class and returns 0 or 1.
 * distance applies the spherical law of cosines, using deg2rad and rad2deg for the unit
 * conversions.
 */
package com.zallero.objective.model;

import com.zallero.objective.IAnswerComparator;

import java.util.Map;

public class LocationComparator extends BaseAnswerComparator implements IAnswerComparator{

    private final String REGEX_COMPARATOR_PROPERTY_NAME = "LocationComparator.regex";
    private final String DISTANCE_PROPERTY_NAME = "LocationComparator.authorizedDistance";

    /**
     * Escaped colon, so "40.7:-74.0" splits into "40.7" and "-74.0".
     */
    private String regex = "\\:";
    /**
     * Measured in metres, the same unit that distance returns.
     */
    private long authorizedDistance = 10L;

    public LocationComparator() {
    }

    public LocationComparator(String regex) {
        this.regex = regex;
    }

    public LocationComparator(long authorizedDistance) {
        this.authorizedDistance = authorizedDistance;
    }

    public LocationComparator(String regex, long authorizedDistance) {
        this.regex = regex;
        this.authorizedDistance = authorizedDistance;
    }

    public void initialize(Map<String, Object> properties) {
        // A key that is absent leaves the current value unchanged.
        Object _regex = properties.get(REGEX_COMPARATOR_PROPERTY_NAME);
        if (_regex != null) {
            this.regex = _regex.toString();
        }
        Object _distance = properties.get(DISTANCE_PROPERTY_NAME);
        if (_distance != null) {
            try {
                this.authorizedDistance = Long.valueOf(_distance.toString());
            }
            catch (NumberFormatException e) {
                // A value that does not parse resets the distance to 10 instead of keeping the
                // value set by a constructor.
                this.authorizedDistance = 10L;
            }
        }

    }

    public int compare(String inputFormFieldName, String inputFormFieldValue1, String inputFormFieldValue2) {

        double lat1 = 0;
        double lon1 = 0;
        double lat2 = 0;
        double lon2 = 0;

        if (inputFormFieldValue1 != null) {
            // Only a value that splits into exactly two parts is parsed; any other value, or a
            // part that fails to parse, leaves that coordinate at 0, so "12.5:abc" becomes
            // latitude 12.5, longitude 0.
            String[] locationPoint1 = inputFormFieldValue1.split(regex);
            if (locationPoint1.length == 2) {
                try {
                    lat1 = Double.parseDouble(locationPoint1[0]);
                }
                catch (NumberFormatException nfe) {
                }
                try {
                    lon1 = Double.parseDouble(locationPoint1[1]);
                }
                catch (NumberFormatException nfe) {
                }
            }
        }
        if (inputFormFieldValue2 != null) {
            String[] locationPoint2 = inputFormFieldValue2.split(regex);
            if (locationPoint2.length == 2) {
                try {
                    lat2 = Double.parseDouble(locationPoint2[0]);
                }
                catch (NumberFormatException nfe) {
                }
                try {
                    lon2 = Double.parseDouble(locationPoint2[1]);
                }
                catch (NumberFormatException nfe) {
                }
            }
        }

        // Two null answers both become the point 0,0 and give a distance of 0, so they count as
        // matching.
        long calculatedDistance = distance(lat1, lon1, lat2, lon2);

        boolean result = authorizedDistance >= calculatedDistance;

        // Records the second value together with the match outcome.
        addAnswerCompareStatisticsItem(inputFormFieldName, inputFormFieldValue2, false, result);

        // Returns only 0 or 1, never a negative value, so the result states equality and gives no
        // ordering.
        return result ? 0 : 1;
    }

    /**
     * Calculates the distance.
     *
     * @param lat1
     *            The lat1.
     * @param lon1
     *            The lon1.
     * @param lat2
     *            The lat2.
     * @param lon2
     *            The lon2.
     * @return the distance between point 1 and point 2.
     */
    private long distance(double lat1, double lon1, double lat2, double lon2) {

        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        // If rounding pushes the cosine slightly above 1, acos returns NaN, and Math.round turns
        // NaN into 0.
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        // Arc degrees times 60 give nautical miles, times 1.1515 give statute miles, times
        // 1.609344 give kilometres and times 1000 give metres, so one degree comes to about 111189
        // metres.
        dist = dist * 60 * 1.1515 * 1.609344 * 1000;
        return Math.round(dist);
    }

    /**
     * Modifies the degree to radiant.
     *
     * @param deg
     *            Deg.
     * @return the corresponding radiant value.
     */
    private double deg2rad(double deg) {

        return (deg * Math.PI / 180.0);
    }

    /**
     * Modifies the radiant to degree.
     *
     * @param rad
     *            Radiant.
     * @return the corresponding degree value.
     */
    private double rad2deg(double rad) {

        return (rad * 180.0 / Math.PI);
    }

}
