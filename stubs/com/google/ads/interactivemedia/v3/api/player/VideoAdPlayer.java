/*
 * Stand-in for Google's IMA SDK, which no reachable registry serves: only what AdManager and
 * AdPlaybackHandler call. It fetches the VAST at the tag URL, plays its first MediaFile on the
 * VideoAdPlayer and raises the ad events from the player's callbacks.
 */
package com.google.ads.interactivemedia.v3.api.player;

/** The app's player that the SDK drives; it reports back through its callbacks. */
public interface VideoAdPlayer {
    /**
     * IMA's callback also has progress, pause, resume, buffering and volume methods.
     */
    interface VideoAdPlayerCallback {
        void onLoaded(AdMediaInfo info);

        void onPlay(AdMediaInfo info);

        void onEnded(AdMediaInfo info);

        void onError(AdMediaInfo info);
    }

    void addCallback(VideoAdPlayerCallback callback);

    void removeCallback(VideoAdPlayerCallback callback);

    /** Loads the media and plays it once it is ready. */
    void loadAd(AdMediaInfo info);

    void stopAd(AdMediaInfo info);
}
