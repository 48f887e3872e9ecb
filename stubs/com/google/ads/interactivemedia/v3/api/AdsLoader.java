/*
 * Stand-in for Google's IMA SDK, which no reachable registry serves: only what AdManager and
 * AdPlaybackHandler call. It fetches the VAST at the tag URL, plays its first MediaFile on the
 * VideoAdPlayer and raises the ad events from the player's callbacks.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

/** Fetches the VAST of a request off the main thread and answers on the main thread. */
public final class AdsLoader {
    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }

    private static final int TIMEOUT_MS = 5000;

    private final AdDisplayContainer container;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AdsLoadedListener> loadedListeners = new CopyOnWriteArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();

    AdsLoader(ImaSdkSettings settings, AdDisplayContainer container) {
        this.container = container;
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    /**
     * Unlike IMA, which requests inside its SDK, each call here starts a thread that fetches the
     * tag URL directly, then posts the result or error to the main looper.
     */
    public void requestAds(AdsRequest request) {
        String tagUrl = request.getAdTagUrl();
        new Thread(() -> {
            String mediaUrl;
            try {
                mediaUrl = firstMediaFile(tagUrl);
            } catch (Exception e) {
                postError(new AdError("VAST request failed: " + tagUrl, e));
                return;
            }
            if (mediaUrl == null || mediaUrl.isEmpty()) {
                postError(new AdError("VAST has no MediaFile: " + tagUrl, null));
                return;
            }
            AdsManager manager = new AdsManager(container.getPlayer(), new AdMediaInfo(mediaUrl));
            mainHandler.post(() -> {
                for (AdsLoadedListener listener : loadedListeners) {
                    listener.onAdsManagerLoaded(new AdsManagerLoadedEvent(manager));
                }
            });
        }, "ima-ads-loader").start();
    }

    public void release() {
        loadedListeners.clear();
        errorListeners.clear();
    }

    private void postError(AdError error) {
        mainHandler.post(() -> {
            for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                listener.onAdError(new AdErrorEvent(error));
            }
        });
    }

    private static String firstMediaFile(String tagUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(tagUrl).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                NodeList files = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                        .getElementsByTagName("MediaFile");
                // Takes the first MediaFile in document order, whatever its type, and follows no
                // Wrapper; IMA resolves wrappers and chooses among media files.
                return files.getLength() == 0 ? null : files.item(0).getTextContent().trim();
            }
        } finally {
            connection.disconnect();
        }
    }
}
