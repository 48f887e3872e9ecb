/*
 * Stand-in for Google's IMA SDK, which no reachable registry serves: only what AdManager and
 * AdPlaybackHandler call. It fetches the VAST at the tag URL, plays its first MediaFile on the
 * VideoAdPlayer and raises the ad events from the player's callbacks.
 */
package com.google.ads.interactivemedia.v3.api;

public final class AdEvent {
    public enum AdEventType {
        /**
         * IMA defines many more types, such as quartile and pause events.
         */
        LOADED, CONTENT_PAUSE_REQUESTED, STARTED, COMPLETED, SKIPPED, CLICKED,
        CONTENT_RESUME_REQUESTED, ALL_ADS_COMPLETED
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent event);
    }

    private final AdEventType type;

    AdEvent(AdEventType type) {
        this.type = type;
    }

    public AdEventType getType() {
        return type;
    }
}
