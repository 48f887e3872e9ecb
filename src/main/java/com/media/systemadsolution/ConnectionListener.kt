package com.media.systemadsolution

import com.media.systemadsolution.util.NetworkUtils

/**
 * Registered by BaseConfig.init when it starts offline: once the network is up, it removes itself
 * and runs the start-up once.
 */
class ConnectionListener : NetworkUtils.INetworkListener {
    override fun onNetChanged(isConnect: Boolean, type: Int) {
        if (!isConnect) return
        NetworkUtils.removeNetListener(this)
        BaseConfig.initConfig()
    }
}
