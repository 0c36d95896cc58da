/*
 * Builds a JSON event from name/value pairs and POSTs it to serverUrl + "/event" on a new thread,
 * so callers never wait on the network. There are two kinds of event. The shortfall event is sent
 * only when a placement returned fewer items than were requested. The duplication event is sent
 * whenever it is asked for. Failures are only logged: nothing is retried and no result reaches the
 * caller.
 */
package com.cyratra.android.homepage;

import com.cyratra.android.TBLPublisherInfo;
import com.cyratra.android.tblnative.TBLPlacement;
import com.cyratra.android.tblnative.TBLRecommendationsResponse;
import com.cyratra.android.utils.TBLLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends the home page unit's events to the recommendation server at serverUrl, off the calling thread.
 */
public class HomePageEventsHelper {

    private static final String TAG = HomePageEventsHelper.class.getSimpleName();

    /**
     * Base URL to which "/event" is appended, so a trailing slash here would put a double slash in
     * the path.
     */
    private final String mServerUrl;

    public HomePageEventsHelper(String serverUrl) {
        mServerUrl = serverUrl;
    }

    void sendEventWhenLessRecommendationsAreReceived(TBLRecommendationsResponse tblRecommendationsResponse, TBLPublisherInfo tblPublisherInfo,
                                                     String placementName, String requestId, String viewId, int reqCount) {
        // A placement missing from the answer counts as 0 items received. Asking for 6 with no
        // placement sends receivedCount 0; with 4 items it sends receivedCount 4; with 6 or more
        // nothing is sent.
        TBLPlacement tblPlacement = tblRecommendationsResponse.getPlacementsMap().get(placementName);
        int receivedCount = tblPlacement == null ? 0 : tblPlacement.getItems().size();
        if (receivedCount < reqCount) {
            sendEvent("type", "LESS_RECOMMENDATIONS_RECEIVED", "publisher", tblPublisherInfo.getPublisherName(), "placement", placementName,
                    "requestId", requestId, "viewId", viewId, "requestedCount", reqCount, "receivedCount", receivedCount);
        }
    }

    void sendDuplicationEvent(String position, String requestId, String viewId) {
        sendEvent("type", "DUPLICATION", "position", position, "requestId", requestId, "viewId", viewId);
    }

    /**
     * Takes alternating name and value arguments. Every name must be a String because of the cast,
     * and the count must be even.
     */
    private void sendEvent(Object... namesAndValues) {
        JSONObject event = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                // As with org.json's put, a null value removes the key, so a null requestId or
                // viewId is simply left out of the event.
                event.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // put throws JSONException for a null name or a non-finite number. The event is then
            // dropped before any thread starts.
            TBLLogger.d(TAG, "Unable to build event: " + e);
            return;
        }
        // Each event gets its own thread, so two events sent close together may reach the server
        // in either order.
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(mServerUrl + "/event").openConnection();
                // Turning on output makes HttpURLConnection send a POST instead of its default
                // GET.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream body = connection.getOutputStream()) {
                    body.write(event.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Reading the response code waits for the server's reply, which completes the
                // exchange.
                TBLLogger.d(TAG, "Event sent, server answered " + connection.getResponseCode());
                connection.disconnect();
            } catch (IOException e) {
                TBLLogger.d(TAG, "Unable to send event: " + e);
            }
        }).start();
    }
}
