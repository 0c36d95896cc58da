package com.cyratra.android.listeners;

/**
 * Implemented by the app; the home page unit hands it on to its native unit and items.
 */
public interface TBLNativeListener {
}
