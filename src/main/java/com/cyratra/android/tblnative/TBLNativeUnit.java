/*
 * Builds a GET URL from the publisher name, the placement name and the request data's non-null
 * params. It downloads and parses the answer on a new thread, then hands the response or the error
 * to the callback on the main looper through mMainHandler. clear() sets a flag that is checked at
 * delivery, so answers still in flight are dropped. The flag is never reset, so a cleared unit
 * delivers nothing afterwards.
 */
package com.cyratra.android.tblnative;

import android.os.Handler;
import android.os.Looper;

import com.cyratra.android.TBLPublisherInfo;
import com.cyratra.android.listeners.TBLNativeListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One placement of recommendations, fetched from the recommendation server at serverUrl.
 */
public class TBLNativeUnit {

    private final TBLPublisherInfo mTBLPublisherInfo;
    private final String mPlacementName;
    private final String mServerUrl;
    /**
     * Bound to the main looper when the unit is constructed, so callbacks run there whichever
     * thread did the fetching.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private TBLNativeListener mTBLNativeListener;
    /**
     * Starts empty, so a fetch made without setRequestData sends only the publisher and placement.
     */
    private TBLRequestData mTBLRequestData = new TBLRequestData();
    /**
     * Set by clear() and read inside each posted delivery task on the main looper.
     */
    private boolean mCleared;

    public TBLNativeUnit(TBLPublisherInfo tblPublisherInfo, String placementName, String serverUrl) {
        mTBLPublisherInfo = tblPublisherInfo;
        mPlacementName = placementName;
        mServerUrl = serverUrl;
    }

    public void setTBLNativeListener(TBLNativeListener listener) {
        mTBLNativeListener = listener;
    }

    public void setRequestData(TBLRequestData tblRequestData) {
        mTBLRequestData = tblRequestData;
    }

    public String getPlacementName() {
        return mPlacementName;
    }

    /**
     * Fetches off the calling thread and answers on the main looper, unless clear() came first.
     */
    public void fetchRecommendations(TBLRecommendationRequestCallback callback) {
        StringBuilder url = new StringBuilder(mServerUrl).append("/recommendations?publisher=")
                .append(encode(mTBLPublisherInfo.getPublisherName())).append("&placement=").append(encode(mPlacementName));
        for (Map.Entry<String, String> param : mTBLRequestData.getParams().entrySet()) {
            // Null values are skipped, so setViewId(null) sends no viewId. Names are appended
            // without encoding.
            if (param.getValue() != null) {
                url.append('&').append(param.getKey()).append('=').append(encode(param.getValue()));
            }
        }
        new Thread(() -> {
            try {
                // A body that is not a JSON object, or a placement lacking requestId or items,
                // throws JSONException. That reaches onRecommendationsFailed just as a network
                // error does.
                TBLRecommendationsResponse response = new TBLRecommendationsResponse(new JSONObject(get(url.toString())));
                deliver(() -> callback.onRecommendationsFetched(response));
            } catch (IOException | JSONException e) {
                deliver(() -> callback.onRecommendationsFailed(e));
            }
        }).start();
    }

    public void clear() {
        mCleared = true;
        mTBLNativeListener = null;
    }

    private void deliver(Runnable answer) {
        mMainHandler.post(() -> {
            // The flag is checked when the task runs rather than when it is posted, so a clear()
            // on the main thread before then suppresses the callback.
            if (!mCleared) {
                answer.run();
            }
        });
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any code other than 200, including other 2xx codes, fails the fetch.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Recommendation server answered " + connection.getResponseCode());
            }
            try (InputStream body = connection.getInputStream()) {
                return new String(body.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on success and on both error paths.
            connection.disconnect();
        }
    }

    /**
     * Uses form encoding, so a space becomes '+'. A null value throws NullPointerException on the
     * calling thread, so the publisher and placement names must not be null.
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
