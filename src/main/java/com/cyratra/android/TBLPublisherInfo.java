/*
 * Holds the publisher name sent with every recommendations request and shortfall event.
 */
package com.cyratra.android;

public class TBLPublisherInfo {

    private final String mPublisherName;

    public TBLPublisherInfo(String publisherName) {
        mPublisherName = publisherName;
    }

    public String getPublisherName() {
        return mPublisherName;
    }
}
