/*
 * Copies a placement's requestId and every object in its items array. A missing key or a
 * non-object item throws JSONException, which fails the whole response.
 */
package com.cyratra.android.tblnative;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class TBLPlacement {

    private final String mRequestId;
    /**
     * getItems returns this list itself, so callers share and can change it.
     */
    private final List<JSONObject> mItems = new ArrayList<>();

    TBLPlacement(JSONObject json) throws JSONException {
        mRequestId = json.getString("requestId");
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            mItems.add(items.getJSONObject(i));
        }
    }

    public String getRequestId() {
        return mRequestId;
    }

    public List<JSONObject> getItems() {
        return mItems;
    }
}
