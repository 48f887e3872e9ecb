package com.media.systemadsolution

import com.media.systemadsolution.view.MediaLoadingView

/**
 * When the splash's loading view times out, the activity returns to the content.
 */
class AdLoadingTimeoutListener(private val activity: AdPlayerActivity) : MediaLoadingView.TimeoutListener {
    override fun cancel() {}

    override fun onTimeout(mode: Int) {
        activity.resumeContent()
    }
}
