/*
 * Stand-in for the recommendation server, an outside service that can't be had here. It runs on
 * the JDK's HTTP server at 127.0.0.1 on a free port: /recommendations answers the asked placement
 * with a new request id and min(count, maxItems) items made from the request, and /event keeps each
 * event body. It keeps the query of each recommendations request for tests and the example to read.
 */
package com.cyratra.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class RecommendationServerStub {

    private final HttpServer mServer;
    private final int mMaxItems;
    private final AtomicInteger mRequestIds = new AtomicInteger();
    private final List<Map<String, String>> mRequests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<>());

    public RecommendationServerStub(int maxItems) throws IOException {
        mMaxItems = maxItems;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/recommendations", this::answerRecommendations);
        mServer.createContext("/event", this::keepEvent);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public List<Map<String, String>> getRequests() {
        return mRequests;
    }

    public List<String> getEvents() {
        return mEvents;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void answerRecommendations(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            query.put(nameAndValue[0], URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
        }
        mRequests.add(query);
        String placement = query.get("placement");
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < Math.min(Integer.parseInt(query.get("count")), mMaxItems); i++) {
            items.append(i == 0 ? "" : ",").append("{\"id\":").append(JSONObject.quote(placement + "-" + i))
                    .append(",\"title\":").append(JSONObject.quote("Recommendation " + i + " for " + query.get("publisher"))).append('}');
        }
        String requestId = "request-" + mRequestIds.incrementAndGet();
        respond(exchange, "{" + JSONObject.quote(placement) + ":{\"requestId\":\"" + requestId + "\",\"items\":[" + items + "]}}");
    }

    private void keepEvent(HttpExchange exchange) throws IOException {
        mEvents.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        respond(exchange, "{}");
    }

    private static void respond(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
