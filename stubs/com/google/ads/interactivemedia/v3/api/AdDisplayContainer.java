/*
 * Stand-in for Google's IMA SDK, which no reachable registry serves: only what AdManager and
 * AdPlaybackHandler call. It fetches the VAST at the tag URL, plays its first MediaFile on the
 * VideoAdPlayer and raises the ad events from the player's callbacks.
 */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public final class AdDisplayContainer {
    private final ViewGroup adContainer;
    private final VideoAdPlayer player;

    AdDisplayContainer(ViewGroup adContainer, VideoAdPlayer player) {
        this.adContainer = adContainer;
        this.player = player;
    }

    public ViewGroup getAdContainer() {
        return adContainer;
    }

    public VideoAdPlayer getPlayer() {
        return player;
    }
}
