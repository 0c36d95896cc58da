/*
 * Turns every top-level key of the server's answer into a TBLPlacement stored under that key. One
 * malformed placement makes the constructor throw, so a partial response is never built.
 */
package com.cyratra.android.tblnative;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The server's answer: one object a placement, keyed by placement name.
 */
public class TBLRecommendationsResponse {

    private final Map<String, TBLPlacement> mPlacementsMap = new HashMap<>();

    TBLRecommendationsResponse(JSONObject json) throws JSONException {
        for (Iterator<String> placementNames = json.keys(); placementNames.hasNext(); ) {
            String placementName = placementNames.next();
            mPlacementsMap.put(placementName, new TBLPlacement(json.getJSONObject(placementName)));
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, TBLPlacement> getPlacementsMap() {
        return mPlacementsMap;
    }
}
