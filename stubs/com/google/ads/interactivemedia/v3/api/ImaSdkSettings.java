/*
 * Stand-in for Google's IMA SDK, which no reachable registry serves: only what AdManager and
 * AdPlaybackHandler call. It fetches the VAST at the tag URL, plays its first MediaFile on the
 * VideoAdPlayer and raises the ad events from the player's callbacks.
 */
package com.google.ads.interactivemedia.v3.api;

public final class ImaSdkSettings {
    private boolean debugMode;

    /**
     * Stored only and never read, where IMA turns on debug logging.
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}
