package com.media.systemadsolution

import android.app.Application

class AdApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        BaseConfig.init(this)
    }
}
