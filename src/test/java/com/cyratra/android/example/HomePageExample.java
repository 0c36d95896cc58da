/*
 * Walks through an app's setup. It builds a unit with a data provider, an event helper and a
 * native unit pointed at the local test server, fetches, prints for each position whether it is
 * swapped, and sends a duplication event. It runs under Robolectric, whose main looper is idled by
 * hand so that posted answers run.
 */
package com.cyratra.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyratra.android.TBLPublisherInfo;
import com.cyratra.android.homepage.HomePageEventsHelper;
import com.cyratra.android.homepage.TBLHomePageConfig;
import com.cyratra.android.homepage.TBLHomePageDataProvider;
import com.cyratra.android.homepage.TBLHomePageItem;
import com.cyratra.android.homepage.TBLHomePageUnit;
import com.cyratra.android.listeners.TBLNativeListener;
import com.cyratra.android.stubs.RecommendationServerStub;
import com.cyratra.android.tblnative.TBLNativeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The calling app's part, against the recommendation server's stand-in: mvn test -Dtest=HomePageExample
 */
@RunWith(RobolectricTestRunner.class)
public class HomePageExample {

    @Test
    public void run() throws Exception {
        // The server caps answers at 4 items. Asking for 6 gets 4, so one of the two events
        // awaited below is expected to be the fewer-items event.
        RecommendationServerStub server = new RecommendationServerStub(4);
        String unitName = "home-feed";
        int startPosition = 3;
        int recCount = 6;
        TBLPublisherInfo publisherInfo = new TBLPublisherInfo("example-publisher");
        TBLHomePageDataProvider dataProvider = new TBLHomePageDataProvider();
        // These relative positions 0, 2 and 4 map, with start position 3, to absolute positions 3,
        // 5 and 7. Position 7 is relative 4, past the 4 items received (0 to 3).
        TBLHomePageConfig config = new TBLHomePageConfig().setPositionsToSwap(unitName, 0, 2, 4);
        TBLHomePageUnit unit = new TBLHomePageUnit(dataProvider, publisherInfo, new HomePageEventsHelper(server.getUrl()), unitName, recCount, "view-1");
        unit.setTBLNativeUnit(new TBLNativeUnit(publisherInfo, "homepage-placement", server.getUrl()));
        unit.setTBLNativeListener(new TBLNativeListener() { });
        unit.setTBLHomePageListener((error, name) -> System.out.println("Error on unit " + name + ": " + error));
        unit.setStartPositionIndex(startPosition);

        unit.fetchContent();
        // Polls for up to about 5 seconds; each idle runs the answer the native unit posted to the
        // main looper.
        for (int i = 0; i < 500 && unit.getHomePageItem(startPosition) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Covers absolute positions 3 to 8, one for each requested item.
        for (int position = startPosition; position < startPosition + recCount; position++) {
            TBLHomePageItem item = unit.getHomePageItem(position);
            System.out.println("position " + position + (unit.shouldPositionBeSwapped(config, position)
                    ? " swapped, shows " + item.getRecommendationItem() : " keeps the app's own item"));
        }

        unit.sendDuplicationEvent(String.valueOf(startPosition));
        // No looper idling is needed here, since events are posted from their own threads without
        // going through the main looper.
        for (int i = 0; i < 500 && server.getEvents().size() < 2; i++) {
            Thread.sleep(10);
        }
        System.out.println("events the server got: " + server.getEvents());
        // Frees the server's port.
        server.stop();
    }
}
