package com.zallero.campaign.diff;

/**
 * The two texts to compare: the one being edited and the stored one.
 */
public class DiffInfo {

    /**
     * Immutable. Either text may be null, as the constructor checks neither.
     */
    private final String yours;

    private final String theirs;

    public DiffInfo(String yours, String theirs) {
        this.yours = yours;
        this.theirs = theirs;
    }

    public String getYours() {
        return yours;
    }

    public String getTheirs() {
        return theirs;
    }
}
