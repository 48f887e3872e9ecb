package com.media.systemadsolution.player

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer
import com.media.systemadsolution.PlayerLogHolder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays the ad's media on android.media.MediaPlayer, and is the video ad player that IMA drives.
 * It reports loaded, play, ended and error to its callbacks.
 */
class XlinkPlayerView(context: Context) : SurfaceView(context), SurfaceHolder.Callback, VideoAdPlayer {
    private val callbacks = CopyOnWriteArrayList<VideoAdPlayer.VideoAdPlayerCallback>()
    private var mediaPlayer: MediaPlayer? = null
    private var media: AdMediaInfo? = null
    private var volume = 1.0f

    init {
        holder.addCallback(this)
    }

    /**
     * Plays [url] once it is prepared; "" stops the current media.
     */
    fun setDataSource(url: String) {
        loadAd(AdMediaInfo(url))
    }

    override fun loadAd(info: AdMediaInfo) {
        stopPlayback()
        if (info.url.isEmpty()) return
        log(Log.INFO, "setDataSource: ${info.url}")
        media = info
        val player = MediaPlayer()
        mediaPlayer = player
        player.setOnPreparedListener {
            log(Log.INFO, "prepared: ${info.url}")
            it.setVolume(volume, volume)
            callbacks.forEach { callback -> callback.onLoaded(info) }
            it.start()
            callbacks.forEach { callback -> callback.onPlay(info) }
        }
        player.setOnCompletionListener {
            log(Log.INFO, "completed: ${info.url}")
            callbacks.forEach { callback -> callback.onEnded(info) }
        }
        player.setOnErrorListener { _, what, extra ->
            log(Log.ERROR, "error what=$what extra=$extra: ${info.url}")
            callbacks.forEach { callback -> callback.onError(info) }
            true
        }
        try {
            if (holder.surface?.isValid == true) player.setDisplay(holder)
            player.setDataSource(info.url)
            player.prepareAsync()
        } catch (e: Exception) {
            log(Log.ERROR, "setDataSource failed: ${info.url} $e")
            callbacks.forEach { callback -> callback.onError(info) }
        }
    }

    override fun stopAd(info: AdMediaInfo) {
        if (info === media) stopPlayback()
    }

    override fun addCallback(callback: VideoAdPlayer.VideoAdPlayerCallback) {
        callbacks.addIfAbsent(callback)
    }

    override fun removeCallback(callback: VideoAdPlayer.VideoAdPlayerCallback) {
        callbacks.remove(callback)
    }

    fun setVolume(volume: Float) {
        this.volume = volume
        mediaPlayer?.setVolume(volume, volume)
    }

    fun stopPlayback() {
        val player = mediaPlayer ?: return
        mediaPlayer = null
        media = null
        try {
            if (player.isPlaying) player.stop()
        } catch (e: IllegalStateException) {
            log(Log.WARN, "stop: $e")
        }
        player.release()
    }

    fun release() {
        stopPlayback()
        callbacks.clear()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        mediaPlayer?.setDisplay(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        mediaPlayer?.setDisplay(null)
    }

    private fun log(priority: Int, msg: String) = PlayerLogHolder.log(priority, TAG, msg)

    companion object {
        private const val TAG = "XlinkPlayerView"
    }
}
