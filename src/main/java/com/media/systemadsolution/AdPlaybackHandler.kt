package com.media.systemadsolution

import android.content.Context
import android.view.ViewGroup
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer
import com.media.systemadsolution.ad.AdController
import com.media.systemadsolution.ad.AdManager
import com.media.systemadsolution.ad.AdStatus
import com.media.systemadsolution.player.XlinkPlayerView
import com.media.systemadsolution.util.SkyLog
import com.media.systemadsolution.view.MediaLoadingView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Plays one ad at a time through IMA on [playerView], pausing the content while it plays and
 * resuming it when the ad ends, fails or has not started within [adLoadTimeout] ms.
 */
class AdPlaybackHandler(
    private val context: Context,
    private val scope: CoroutineScope,
    private val playerView: XlinkPlayerView,
    private val loadingView: MediaLoadingView,
    private val container: ViewGroup,
    private val adController: AdController,
    private val adLoadTimeout: Int,
    private val onPauseContent: () -> Unit,
    private val onResumeContent: () -> Unit
) {
    private var adsLoader: AdsLoader? = null
    private var adsManager: AdsManager? = null
    private var timeoutJob: Job? = null

    /** An ad was asked for and the content has not been resumed yet. */
    private var adActive = false
    private var adStarted = false

    private val mediaCallback = object : VideoAdPlayer.VideoAdPlayerCallback {
        override fun onLoaded(info: AdMediaInfo) {
            adController.adListener?.onAdDownload(true)
        }

        override fun onPlay(info: AdMediaInfo) {}

        override fun onEnded(info: AdMediaInfo) {}

        override fun onError(info: AdMediaInfo) {
            if (!adStarted) adController.adListener?.onAdDownload(false)
        }
    }

    fun start() {
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        container.addView(playerView, params)
        container.addView(loadingView, ViewGroup.LayoutParams(params))
        createAdsLoader()
    }

    private fun createAdsLoader() {
        playerView.addCallback(mediaCallback)
        val displayContainer = AdManager.sdkFactory.createAdDisplayContainer(container, playerView)
        adsLoader = AdManager.sdkFactory.createAdsLoader(context, AdManager.imaSdkSettings, displayContainer).apply {
            addAdErrorListener { event ->
                if (!adActive) return@addAdErrorListener
                adController.adListener?.onAdRequest(false)
                onAdError(event.error)
            }
            addAdsLoadedListener { event ->
                if (!adActive) {
                    event.adsManager.destroy()
                    return@addAdsLoadedListener
                }
                adController.adListener?.onAdRequest(true)
                val manager = event.adsManager
                adsManager = manager
                manager.addAdErrorListener { onAdError(it.error) }
                manager.addAdEventListener(::onAdEvent)
                manager.init()
            }
        }
    }

    /**
     * Requests and plays the ad at adInfo.tagUrl, replacing any ad still in progress.
     */
    fun play(adInfo: AdInfo) {
        destroy()
        if (adsLoader == null) createAdsLoader()
        adActive = true
        adStarted = false
        SkyLog.i(TAG, "play: $adInfo")
        timeoutJob = scope.launch {
            delay(adLoadTimeout.toLong())
            if (!adStarted) onAdError(null)
        }
        adsLoader?.requestAds(AdManager.sdkFactory.createAdsRequest().apply { adTagUrl = adInfo.tagUrl })
    }

    private fun onAdEvent(event: AdEvent) {
        SkyLog.i(TAG, "onAdEvent: ${event.type}")
        val listener = adController.adListener
        when (event.type) {
            AdEvent.AdEventType.LOADED -> adsManager?.start()
            AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> onPauseContent()
            AdEvent.AdEventType.STARTED -> {
                adStarted = true
                timeoutJob?.cancel()
                loadingView.cancel()
                adController.increaseAdShowTimes()
                listener?.onAdPlayStart()
            }
            AdEvent.AdEventType.COMPLETED -> listener?.onAdPlayEnd(AdStatus.COMPLETE)
            AdEvent.AdEventType.SKIPPED -> listener?.onAdPlayEnd(AdStatus.SKIP)
            AdEvent.AdEventType.CLICKED -> listener?.onAdPlayEnd(AdStatus.CLICK)
            AdEvent.AdEventType.ALL_ADS_COMPLETED -> resumeContent()
            else -> Unit
        }
    }

    /** [error] is null when the ad did not start in time. */
    private fun onAdError(error: AdError?) {
        if (!adActive) return
        SkyLog.e(TAG, "ad error: ${error?.message ?: "not started within $adLoadTimeout ms"}", error)
        adController.adListener?.onAdPlayEnd(AdStatus.ERROR)
        resumeContent()
    }

    private fun resumeContent() {
        if (!adActive) return
        destroy()
        onResumeContent()
    }

    /**
     * Stops the current ad, if any, without resuming the content.
     */
    fun destroy() {
        adActive = false
        timeoutJob?.cancel()
        timeoutJob = null
        adsManager?.destroy()
        adsManager = null
    }

    /**
     * Frees the ads loader and the player's callback; the next play makes them anew.
     */
    fun release() {
        destroy()
        adsLoader?.release()
        adsLoader = null
        playerView.removeCallback(mediaCallback)
    }

    companion object {
        private const val TAG = "AdPlaybackHandler"
    }
}
