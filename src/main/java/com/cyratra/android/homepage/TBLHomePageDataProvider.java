/*
 * Keeps, per unit name, the items built from that unit's last successful fetch, with index i
 * holding relative position i. downloadDataForUnit starts the unit's fetch, and on success the
 * whole list for that name is replaced. Failures and cancels are only logged and leave any older
 * list in place. Reads give null or a fresh copy, so only clearHomePageItemsForUnitFromCache edits
 * a stored list.
 */
package com.cyratra.android.homepage;

import androidx.annotation.Nullable;

import com.cyratra.android.tblnative.TBLNativeUnit;
import com.cyratra.android.tblnative.TBLPlacement;
import com.cyratra.android.tblnative.TBLRecommendationsResponse;
import com.cyratra.android.utils.TBLLogger;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads each unit's recommendations and keeps its items by unit name, item i at relative position i.
 */
public class TBLHomePageDataProvider {

    private static final String TAG = TBLHomePageDataProvider.class.getSimpleName();
    private static final int MAX_FETCHING_RETRY_ATTEMPTS = 2;

    private final Map<String, ArrayList<TBLHomePageItem>> mHomePageItems = new HashMap<>();

    @Nullable
    TBLHomePageItem getHomePageItem(int relativePosition, TBLHomePageUnit tblHomePageUnit) {
        ArrayList<TBLHomePageItem> items = mHomePageItems.get(tblHomePageUnit.getUnitName());
        // An unknown unit or an out-of-range position gives null; with 3 stored items, positions 3
        // and -1 both give null.
        if (items == null || relativePosition < 0 || relativePosition >= items.size()) {
            return null;
        }
        return items.get(relativePosition);
    }

    void downloadDataForUnit(TBLHomePageUnit tblHomePageUnit) {
        tblHomePageUnit.fetchContent(false, new TBLHomePageRecommendationRequestCallback() {
            @Override
            public void onRecommendationsFetched(TBLRecommendationsResponse tblRecommendationsResponse) {
                TBLNativeUnit tblNativeUnit = tblHomePageUnit.getTBLNativeUnit();
                // If there is no native unit, or the answer lacks its placement name, an empty
                // list is stored, which still erases the items from an earlier fetch.
                TBLPlacement tblPlacement = tblNativeUnit == null ? null : tblRecommendationsResponse.getPlacementsMap().get(tblNativeUnit.getPlacementName());
                ArrayList<TBLHomePageItem> items = new ArrayList<>();
                if (tblPlacement != null) {
                    for (JSONObject recommendationItem : tblPlacement.getItems()) {
                        items.add(new TBLHomePageItem(recommendationItem));
                    }
                }
                // Replaces, not merges: a later answer with fewer items shortens the list.
                mHomePageItems.put(tblHomePageUnit.getUnitName(), items);
            }

            @Override
            public void onRecommendationsFailed(Throwable throwable) {
                TBLLogger.d(TAG, String.format("Fetching recommendations for unit \"%s\" failed: %s", tblHomePageUnit.getUnitName(), throwable));
            }

            @Override
            public void onRequestCanceled() {
                TBLLogger.d(TAG, String.format("Fetching recommendations for unit \"%s\" was canceled", tblHomePageUnit.getUnitName()));
            }
        });
    }

    ArrayList<TBLHomePageItem> getAllHomePageItemsForPageUnit(TBLHomePageUnit tblHomePageUnit) {
        ArrayList<TBLHomePageItem> items = mHomePageItems.get(tblHomePageUnit.getUnitName());
        // Returns a copy, so a caller adding or removing entries leaves the cache untouched.
        return items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    void clearHomePageItemsForUnitFromCache(String unitName, ArrayList<TBLHomePageItem> tblHomePageItems) {
        ArrayList<TBLHomePageItem> items = mHomePageItems.get(unitName);
        if (items != null) {
            // TBLHomePageItem does not override equals, so removeAll takes out only these same
            // objects and nothing else.
            items.removeAll(tblHomePageItems);
        }
    }

    /**
     * The unit test expects a failed fetch to be tried this many extra times, which makes three
     * tries in all.
     */
    int getMaxFetchingRetryAttempts() {
        return MAX_FETCHING_RETRY_ATTEMPTS;
    }

    void notifyFailedToRetrieveNewData(String unitName) {
        TBLLogger.d(TAG, String.format("Failed to retrieve new data for unit \"%s\"", unitName));
    }
}
