package com.media.systemadsolution

import com.media.systemadsolution.view.MediaLoadingView

/**
 * When AdPlayerView's loading view times out, the view hands control back to the content.
 */
class AdTimeoutListener(private val view: AdPlayerView) : MediaLoadingView.TimeoutListener {
    override fun cancel() {}

    override fun onTimeout(mode: Int) {
        view.resumeContent()
    }
}
