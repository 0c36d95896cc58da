package com.cyratra.android.listeners;

/**
 * Implemented by the app to hear of the home page unit's errors.
 */
public interface TBLHomePageListener {

    /**
     * error is a code such as FAILED_TO_RETRIEVE_RECOMMENDATION, and unitName names the unit it
     * concerns.
     */
    void onHomePageError(String error, String unitName);
}
