/*
 * Collects named string parameters through chainable setters, which TBLNativeUnit appends to the
 * recommendations URL in insertion order.
 */
package com.cyratra.android.tblnative;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields of one recommendation request, sent as the request's query parameters.
 */
public class TBLRequestData {

    /**
     * Keeps the order in which fields were first set; setting a field again replaces its value but
     * keeps its place. setRecCount(3).setViewId("v") gives "&count=3&viewId=v".
     */
    private final Map<String, String> mParams = new LinkedHashMap<>();

    public TBLRequestData setAvailable(boolean available) {
        return set("available", String.valueOf(available));
    }

    public TBLRequestData setRecCount(int recCount) {
        return set("count", String.valueOf(recCount));
    }

    public TBLRequestData setViewId(String viewId) {
        return set("viewId", viewId);
    }

    public TBLRequestData setShouldExecuteFirstBatchOnly() {
        return set("firstBatchOnly", "true");
    }

    public TBLRequestData setTargetType(String targetType) {
        return set("targetType", targetType);
    }

    public TBLRequestData setUserUnifiedId(String userUnifiedId) {
        return set("userUnifiedId", userUnifiedId);
    }

    /**
     * Null values are stored here, and TBLNativeUnit skips them when it builds the query.
     */
    private TBLRequestData set(String name, String value) {
        mParams.put(name, value);
        return this;
    }

    Map<String, String> getParams() {
        return mParams;
    }
}
