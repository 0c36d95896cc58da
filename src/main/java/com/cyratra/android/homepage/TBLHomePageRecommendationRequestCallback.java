/*
 * Adds a cancel answer to the fetch callback's success and failure answers.
 */
package com.cyratra.android.homepage;

import com.cyratra.android.tblnative.TBLRecommendationRequestCallback;

public interface TBLHomePageRecommendationRequestCallback extends TBLRecommendationRequestCallback {

    void onRequestCanceled();
}
