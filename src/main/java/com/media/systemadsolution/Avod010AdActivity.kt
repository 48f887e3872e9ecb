package com.media.systemadsolution

import com.media.systemadsolution.ad.AdSpace

/**
 * The app-launch splash ad (AVOD010) that AdMonitorService starts.
 */
class Avod010AdActivity : AdPlayerActivity() {
    override fun getAdSpace(): AdSpace = AdSpace.AVOD010
}
