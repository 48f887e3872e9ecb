/*
 * Android view that fetches an ad for one ad space, plays it over the content, and then hands
 * control back to the host. init builds the AdController and an AdPlaybackHandler around the
 * player and loading view. startPlayAd launches a coroutine on viewScope that runs requestAds,
 * whose network calls run on IO. It then either passes an AdInfo to the handler or calls
 * resumeContent. Host callbacks from setContentCallbacks reach the handler through
 * pauseContentForAds and resumeContent, and turning the screen off or detaching the view ends any
 * ad in progress.
 */
package com.media.systemadsolution

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.SystemClock
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.annotation.Keep
import com.media.systemadsolution.ad.AdController
import com.media.systemadsolution.ad.AdManager
import com.media.systemadsolution.ad.AdSpace
import com.media.systemadsolution.net.AdApiRepository
import com.media.systemadsolution.net.ConfigApiRepository
import com.media.systemadsolution.net.ServiceCreator
import com.media.systemadsolution.net.api.AdStrategy
import com.media.systemadsolution.net.bean.ServiceConfig
import com.media.systemadsolution.player.XlinkPlayerView
import com.media.systemadsolution.util.DeviceHelper
import com.media.systemadsolution.util.NetworkUtils
import com.media.systemadsolution.util.SkyLog
import com.media.systemadsolution.view.MediaLoadingView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Keep
class AdPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Created in init, so it stays null until init runs; startPlayAd dereferences it with !!.
     */
    private var adHandler: AdPlaybackHandler? = null
    private var audioManager: AudioManager? = null
    private var job: Job? = null
    /**
     * The player and loading view are built with the view and given to the handler in init with
     * !!, so they must not be nulled before init.
     */
    private var videoPlayer: XlinkPlayerView? = XlinkPlayerView(context)
    private var loadingView: MediaLoadingView? = MediaLoadingView(context)
    private var receiver:BroadcastReceiver? = null
    /**
     * Holds the ad being requested or shown; startPlayAd and resumeContent both reset it to null.
     */
    private var adInfo : AdInfo? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate runs a
     * launch in place up to its first suspension when already on the main thread.
     */
    private val viewScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var onPauseContentCallback: (() -> Unit)? = null
    private var onResumeContentCallback: (() -> Unit)? = null

    private lateinit var adController:AdController
    private lateinit var adSpace:AdSpace

    private fun pauseContentForAds() {
        SkyLog.i(TAG, "pauseContentForAds")
        onPauseContentCallback?.invoke()
    }

    /**
     * Also passed to the handler as its resume callback, and used on every path where no ad plays:
     * no network, no ad, or screen off.
     */
    internal fun resumeContent() {
        SkyLog.i(TAG, "resumeContent")
        adInfo = null
        onResumeContentCallback?.invoke()
    }

    /**
     * Returns null when the controller refuses ads, the country code stays blank, or the strategy
     * call fails, because getOrNull turns a failed Result into null.
     */
    private suspend fun requestAds(adSpace: AdSpace): AdStrategy? {
        val isAllow = withContext(Dispatchers.IO) { adController.isAllowShowAd() }
        if (!isAllow) {
            return null
        }

        // The country code is cached in DeviceHelper and fetched from the IP config only while
        // blank; a failed lookup leaves "", which ends the request.
        var countryCode = DeviceHelper.countryCode
        if (countryCode.isBlank()) {
            countryCode = withContext(Dispatchers.IO) {
                ConfigApiRepository.getIpConfig()
            }.getOrNull()?.let {
                DeviceHelper.countryCode = it.countryIso3Code
                it.countryIso3Code
            } ?: ""
        }
        if (countryCode.isBlank()) {
            SkyLog.e(TAG, "countryCode is empty")
            return null
        }

        // Without a cached ad URL, take the first node of the basic data platform service
        val adUrl: String = ServiceCreator.adUrl.ifBlank {
            withContext(Dispatchers.IO) {
                ConfigApiRepository.getServiceConfig()
            }.getOrNull()?.let {
                // Uses the first matching service and that service's first node. An empty node
                // list becomes null through ifEmpty, so the lookup falls back to
                // serviceConfigApiUrl.
                it.filter { it.serviceUniqueId == ServiceConfig.BASIC_DATA_PLATFORM.uniqueId }
                    .firstOrNull()
                    ?.serviceNodes?.let {
                        it.ifEmpty { null }?.first()?.serviceUrl
                    }
            } ?: ServiceCreator.serviceConfigApiUrl
        }

        return withContext(Dispatchers.IO) {
            AdApiRepository.getAdStrategy(adUrl, countryCode, AdApiRepository.adType, adSpace)
        }.getOrNull()
    }

    /**
     * Must run before startPlayAd, because adSpace and adController are lateinit and reading them
     * earlier throws.
     */
    @Keep
    fun init(adSpace: AdSpace, adLoadTimeout: Int) {
        this.adSpace = adSpace
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        loadingView?.addTimeoutListener(AdTimeoutListener(this))
        adController = AdManager.getAdController(adSpace)
        adHandler = AdPlaybackHandler(context, viewScope, videoPlayer!!, loadingView!!, this, adController, adLoadTimeout, ::pauseContentForAds, ::resumeContent)
        adHandler!!.start()
    }

    @Keep
    fun setContentCallbacks(onPause: (() -> Unit)?, onResume: (() -> Unit)?) {
        onPauseContentCallback = onPause
        onResumeContentCallback = onResume
    }

    @Keep
    fun setMute(muted: Boolean) {
        videoPlayer?.setVolume(if (muted) 0.0f else 1.0f)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Turning the screen off stops the ad request and the ad, and hands control back to the
        // content.
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                SkyLog.i(TAG, "收到了一个广播: ${intent?.action}")
                // Cancels the pending request first, so the coroutine cannot go on to call play on
                // the destroyed handler.
                job?.cancel()
                adHandler?.destroy()
                resumeContent()
            }
        }
        // A failed registration is only logged; receiver stays set, so onDetachedFromWindow still
        // tries to unregister it and logs that error too.
        try {
            context.registerReceiver(
                receiver,
                IntentFilter(Intent.ACTION_SCREEN_OFF)
            )
        } catch (e: Exception) {
            SkyLog.e(TAG, "registerReceiver error", e)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels any in-flight request before the handler and player are released.
        job?.cancel()
        adHandler?.release()
        videoPlayer?.stopPlayback()
        videoPlayer?.release()
        loadingView?.destroy()
        receiver?.let {
            try {
                context.unregisterReceiver(it)
            } catch (e: Exception) {
                SkyLog.e(TAG, "unregisterReceiver error", e)
            }
        }
        // The scope's jobs are cancelled last, after the handler and player are released. The scope
        // itself stays open, so a re-attached view can request ads again.
        viewScope.coroutineContext.cancelChildren()
    }

    @Keep
    fun startPlayAd() {
        // With no network there is no request and no loading view, so content resumes at once.
        if (!NetworkUtils.isConnected(context)) {
            resumeContent()
            return
        }
        adInfo = null
        // The loading timeout is the request timeout plus 5000 ms. For example, 10000 gives 15000
        // ms before the AdTimeoutListener added in init can fire.
        loadingView!!.startUp(BaseConfig.adRequestTimeout + 5000L)
        job = viewScope.launch {
            val adStrategy = requestAds(adSpace)
            // Only the placement whose adSpace equals this view's code is used; if none matches,
            // no ad plays.
            val adPlacement = adStrategy?.adPlacement?.firstOrNull { it.adSpace == adSpace.code }
            // Refresh the stored placement at most once an hour
            if ((adController.updateTime == 0L || SystemClock.uptimeMillis() - adController.updateTime >= AdController.UPDATE_INTERVAL_MS) && adPlacement != null) {
                adController.updateAdPlacement(adPlacement)
            }
            adInfo = if (adStrategy != null && adPlacement != null) {
                // When testFlag is set, the sample VAST tag replaces the placement's tag URL.
                AdInfo(adStrategy.id, adStrategy.strategyName, if (!testFlag) adPlacement.tagUrl else SAMPLE_VAST_TAG_URL)
            } else {
                null
            }
            // A blank tag URL counts as no ad, so the request is reported only when an ad is
            // actually handed to the handler.
            if (adInfo != null && adInfo!!.tagUrl.isNotBlank()) {
                AdEventTracker.reportAdRequest(adInfo!!.id.toString(), adInfo!!.strategyName)
                adHandler!!.play(adInfo!!)
            } else {
                resumeContent()
            }
            // Cleared once the coroutine finishes, so a later cancel in the receiver or on detach
            // has nothing to act on.
            job = null
        }
    }

    @Keep
    companion object {
        private const val TAG = "AdPlayerView"

        @Keep
        var testFlag = false

        @Keep
        const val SAMPLE_VAST_TAG_URL = "https://pubads.g.doubleclick.net/gampad/ads?iu=/21775744923/external/single_preroll_skippable&sz=640x480&ciu_szs=300x250%2C728x90&gdfp_req=1&output=vast&unviewed_position_start=1&env=vp&correlator="

        @Keep
        const val SAMPLE_VIDEO_URL = "https://pubads.g.doubleclick.net/gampad/ads?iu=/21775744923/external/vmap_ad_samples&sz=640x480&cust_params=sample_ar%3Dpremidpostoptimizedpodbumper&ciu_szs=300x250&gdfp_req=1&ad_rule=1&output=vmap&unviewed_position_start=1&env=vp&cmsid=496&vid=short_onecue&correlator="

    }
}
