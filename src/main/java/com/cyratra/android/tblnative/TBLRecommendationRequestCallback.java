/*
 * Receives a fetch's outcome: the parsed response, or the error that stopped it.
 */
package com.cyratra.android.tblnative;

public interface TBLRecommendationRequestCallback {

    void onRecommendationsFetched(TBLRecommendationsResponse tblRecommendationsResponse);

    void onRecommendationsFailed(Throwable throwable);
}
