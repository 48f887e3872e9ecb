/*
 * Stand-in for Google's IMA SDK, which no reachable registry serves: only what AdManager and
 * AdPlaybackHandler call. It fetches the VAST at the tag URL, plays its first MediaFile on the
 * VideoAdPlayer and raises the ad events from the player's callbacks.
 */
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Plays one linear ad on the player and turns the player's callbacks into ad events. */
public final class AdsManager {
    private final VideoAdPlayer player;
    private final AdMediaInfo media;
    private final List<AdEvent.AdEventListener> eventListeners = new CopyOnWriteArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();

    private final VideoAdPlayer.VideoAdPlayerCallback callback = new VideoAdPlayer.VideoAdPlayerCallback() {
        @Override
        public void onLoaded(AdMediaInfo info) {
        }

        @Override
        public void onPlay(AdMediaInfo info) {
            // Only STARTED, COMPLETED and the content events are raised here; IMA also raises
            // progress events such as quartiles, which this stub never fires.
            fire(AdEvent.AdEventType.STARTED);
        }

        @Override
        public void onEnded(AdMediaInfo info) {
            player.removeCallback(this);
            fire(AdEvent.AdEventType.COMPLETED);
            fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
            fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
        }

        @Override
        public void onError(AdMediaInfo info) {
            player.removeCallback(this);
            AdErrorEvent event = new AdErrorEvent(new AdError("media failed: " + info.getUrl(), null));
            for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                listener.onAdError(event);
            }
        }
    };

    AdsManager(VideoAdPlayer player, AdMediaInfo media) {
        this.player = player;
        this.media = media;
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void init() {
        fire(AdEvent.AdEventType.LOADED);
    }

    public void start() {
        fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
        player.addCallback(callback);
        player.loadAd(media);
    }

    public void destroy() {
        player.removeCallback(callback);
        player.stopAd(media);
        eventListeners.clear();
        errorListeners.clear();
    }

    private void fire(AdEvent.AdEventType type) {
        AdEvent event = new AdEvent(type);
        for (AdEvent.AdEventListener listener : eventListeners) {
            listener.onAdEvent(event);
        }
    }
}
