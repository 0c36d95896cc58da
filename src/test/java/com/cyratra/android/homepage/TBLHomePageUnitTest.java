/*
 * Tests the home page unit against a local HTTP test server under Robolectric, waiting on
 * asynchronous results with waitFor, which polls and drains the main looper. Each test gets its
 * own server, stopped afterwards. Every unit shares one data provider and the same unit name, with
 * start position 5. Each unit records its errors as "error unitName".
 */
package com.cyratra.android.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyratra.android.TBLPublisherInfo;
import com.cyratra.android.stubs.RecommendationServerStub;
import com.cyratra.android.tblnative.TBLNativeUnit;
import com.cyratra.android.tblnative.TBLRecommendationsResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TBLHomePageUnitTest {

    private static final String UNIT_NAME = "unit";

    private RecommendationServerStub mServer;
    private final TBLHomePageDataProvider mProvider = new TBLHomePageDataProvider();
    /**
     * Filled by each unit's home page listener, one "error unitName" string per error.
     */
    private final List<String> mErrors = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Caps every answer at 3 items, so any larger count still receives 3.
        mServer = new RecommendationServerStub(3);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void fetchContentFillsItemsOnceWhilePendingAndAgainAfterCompleted() throws Exception {
        TBLHomePageUnit unit = unit(3);
        unit.setTargetType("mix");
        unit.setUnifiedId("user-1");
        unit.fetchContent();
        // Called while the first fetch is still pending, so the single request asserted below
        // shows it sends nothing.
        unit.fetchContent();
        waitFor(() -> unit.getRequestId() != null);

        assertEquals(1, mServer.getRequests().size());
        Map<String, String> query = mServer.getRequests().get(0);
        assertEquals("3", query.get("count"));
        assertEquals("view-1", query.get("viewId"));
        assertEquals("mix", query.get("targetType"));
        assertEquals("user-1", query.get("userUnifiedId"));
        // The server numbers its answers from 1, so the first answer on a fresh server is
        // request-1.
        assertEquals("request-1", unit.getRequestId());
        for (int i = 0; i < 3; i++) {
            assertEquals("placement-" + i, itemId(mProvider.getHomePageItem(i, unit)));
        }
        // Only 3 items came back, so relative position 3 is out of range.
        assertNull(mProvider.getHomePageItem(3, unit));

        TBLHomePageItem oldItem = mProvider.getHomePageItem(0, unit);
        // Refetching is expected to clear the old items at once, before the new answer arrives.
        unit.fetchContent();
        assertFalse(oldItem.isRecommendationSet());
        assertNull(mProvider.getHomePageItem(0, unit));
        waitFor(() -> "request-2".equals(unit.getRequestId()));
        assertEquals("placement-0", itemId(mProvider.getHomePageItem(0, unit)));
    }

    @Test
    public void failedFetchIsRetriedTwiceThenReportedAndNothingIsSwapped() throws Exception {
        // With the server stopped, connections fail and every try ends in onRecommendationsFailed.
        mServer.stop();
        TBLHomePageUnit unit = unit(3);
        RecordingCallback callback = new RecordingCallback();
        unit.fetchContent(false, callback);
        waitFor(() -> !mErrors.isEmpty());

        // One try plus getMaxFetchingRetryAttempts() (2) retries gives three failures, followed by
        // one error report.
        assertEquals(List.of("failed", "failed", "failed"), callback.mCalls);
        assertEquals(List.of("FAILED_TO_RETRIEVE_RECOMMENDATION " + UNIT_NAME), mErrors);
        // Position 5 with start 5 is relative 0, which the config lists, yet after a failed fetch
        // the unit is expected not to swap it.
        assertFalse(unit.shouldPositionBeSwapped(new TBLHomePageConfig().setPositionsToSwap(UNIT_NAME, 0), 5));
    }

    @Test
    public void nonPositiveCountIsCanceledWithoutRequest() {
        RecordingCallback callback = new RecordingCallback();
        // A count of 0 is expected to be cancelled synchronously, which is why nothing is awaited.
        unit(0).fetchContent(false, callback);

        assertEquals(List.of("canceled"), callback.mCalls);
        assertTrue(mServer.getRequests().isEmpty());
    }

    @Test
    public void getHomePageItemMapsAbsolutePositionThroughStartPosition() throws Exception {
        TBLHomePageUnit unit = fetched(3);
        // 7 minus start 5 is relative 2. The server builds item ids as the placement name plus "-"
        // plus the index, giving placement-2.
        assertEquals("placement-2", itemId(unit.getHomePageItem(7)));

        // Without a start position, no relative position can be worked out, so the expected result
        // is null plus one error.
        unit.setStartPositionIndex(null);
        assertNull(unit.getHomePageItem(7));
        assertEquals(List.of("SWAP_FAILED_DUE_TO_MISSING_START_POSITION_ON_UNIT " + UNIT_NAME), mErrors);
    }

    @Test
    public void shouldPositionBeSwappedFollowsConfigAndFetchState() throws Exception {
        TBLHomePageConfig config = new TBLHomePageConfig().setPositionsToSwap(UNIT_NAME, 0, 4);
        TBLHomePageUnit unit = unit(3);
        // Before any fetch, the answer follows the config alone: 9 is relative 4, which is listed,
        // and 7 is relative 2, which is not.
        assertTrue(unit.shouldPositionBeSwapped(config, 9));
        assertFalse(unit.shouldPositionBeSwapped(config, 7));

        unit.fetchContent();
        assertTrue(unit.shouldPositionBeSwapped(config, 9));
        waitFor(() -> unit.getRequestId() != null);

        assertTrue(unit.shouldPositionBeSwapped(config, 5));
        // With 3 items received, relative 0 (position 5) is swapped, but relative 4 (position 9)
        // has no item and is not.
        assertFalse(unit.shouldPositionBeSwapped(config, 9));
        assertFalse(unit.shouldPositionBeSwapped(config, 7));

        unit.setStartPositionIndex(null);
        assertFalse(unit.shouldPositionBeSwapped(config, 5));
    }

    @Test
    public void eventsForFewerItemsAndOneDuplicationEventPerResponse() throws Exception {
        // Asks for 3 of a 3-item cap, so request-1 gets everything and no shortfall event is sent.
        fetched(3);
        // Asks for 5 but gets 3 in request-2, giving the one shortfall event awaited next.
        TBLHomePageUnit unit = fetched(5);
        waitFor(() -> mServer.getEvents().size() == 1);
        unit.sendDuplicationEvent("5");
        // A second duplication event for the same response is expected to send nothing, so the
        // count reaches only 2. Waiting between steps keeps the order, since each event travels on
        // its own thread.
        unit.sendDuplicationEvent("6");
        waitFor(() -> mServer.getEvents().size() == 2);
        // The new answer, request-3, again falls short and also allows one more duplication event.
        unit.fetchContent();
        waitFor(() -> mServer.getEvents().size() == 3);
        unit.sendDuplicationEvent("5");
        waitFor(() -> mServer.getEvents().size() == 4);

        List<String> events = new ArrayList<>();
        for (String event : mServer.getEvents()) {
            JSONObject json = new JSONObject(event);
            // Duplication events carry no receivedCount, so optInt gives 0 for them.
            events.add(json.getString("type") + " " + json.getString("requestId") + " " + json.optInt("receivedCount"));
        }
        assertEquals(List.of("LESS_RECOMMENDATIONS_RECEIVED request-2 3", "DUPLICATION request-2 0",
                "LESS_RECOMMENDATIONS_RECEIVED request-3 3", "DUPLICATION request-3 0"), events);
    }

    /**
     * Builds a unit that asks for recCount items, with start position 5, errors recorded in
     * mErrors, and a native unit on placement "placement".
     */
    private TBLHomePageUnit unit(int recCount) {
        TBLPublisherInfo publisherInfo = new TBLPublisherInfo("publisher");
        TBLHomePageUnit unit = new TBLHomePageUnit(mProvider, publisherInfo, new HomePageEventsHelper(mServer.getUrl()), UNIT_NAME, recCount, "view-1");
        unit.setTBLNativeUnit(new TBLNativeUnit(publisherInfo, "placement", mServer.getUrl()));
        unit.setTBLHomePageListener((error, unitName) -> mErrors.add(error + " " + unitName));
        unit.setStartPositionIndex(5);
        return unit;
    }

    /**
     * Returns only after the answer has been delivered, which is when a request id is present.
     */
    private TBLHomePageUnit fetched(int recCount) throws InterruptedException {
        TBLHomePageUnit unit = unit(recCount);
        unit.fetchContent();
        waitFor(() -> unit.getRequestId() != null);
        return unit;
    }

    private static String itemId(TBLHomePageItem item) {
        return item.getRecommendationItem().optString("id");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition, fails after 5 seconds, and otherwise runs tasks posted to the main
        // looper before sleeping 10 ms and checking again.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Records each callback answer by name, so a test can assert the exact order and count of
     * answers.
     */
    private static class RecordingCallback implements TBLHomePageRecommendationRequestCallback {

        final List<String> mCalls = new ArrayList<>();

        @Override
        public void onRecommendationsFetched(TBLRecommendationsResponse tblRecommendationsResponse) {
            mCalls.add("fetched");
        }

        @Override
        public void onRecommendationsFailed(Throwable throwable) {
            mCalls.add("failed");
        }

        @Override
        public void onRequestCanceled() {
            mCalls.add("canceled");
        }
    }
}
