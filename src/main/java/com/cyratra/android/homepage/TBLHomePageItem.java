/*
 * Holds one recommendation's JSON and the listeners given to it. clear() drops all three
 * references, so isRecommendationSet turns false; the unit test checks this on an item left from
 * an older response after a refetch.
 */
package com.cyratra.android.homepage;

import androidx.annotation.Nullable;

import com.cyratra.android.listeners.TBLHomePageListener;
import com.cyratra.android.listeners.TBLNativeListener;

import org.json.JSONObject;

/**
 * One recommendation swapped into a position of the app's list, with the listeners set on it.
 */
public class TBLHomePageItem {

    @Nullable
    private JSONObject mRecommendationItem;
    @Nullable
    private TBLNativeListener mTBLNativeListener;
    @Nullable
    private TBLHomePageListener mTBLHomePageListener;

    /**
     * The constructor is the only place the recommendation is set, so an item stays empty once it
     * has been cleared.
     */
    TBLHomePageItem(JSONObject recommendationItem) {
        mRecommendationItem = recommendationItem;
    }

    @Nullable
    public JSONObject getRecommendationItem() {
        return mRecommendationItem;
    }

    void setNativeListener(@Nullable TBLNativeListener tblNativeListener) {
        mTBLNativeListener = tblNativeListener;
    }

    void setHomePageListener(@Nullable TBLHomePageListener tblHomePageListener) {
        mTBLHomePageListener = tblHomePageListener;
    }

    boolean isRecommendationSet() {
        return mRecommendationItem != null;
    }

    void clear() {
        mRecommendationItem = null;
        mTBLNativeListener = null;
        mTBLHomePageListener = null;
    }
}
