/*
 * Extension helpers that start a service restricted to this app's package and let a service
 * promote itself to the foreground, picking platform APIs by SDK level. On Android O and later,
 * startMyService uses startForegroundService, which the platform requires to be followed promptly
 * by startForeground, and makeForeground supplies that call.
 */
@file:JvmName("ExtendKt")

package com.media.systemadsolution.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build

fun Service.makeForeground(channelId: String, channelName: String) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Creates or updates a high-importance channel on every call before building an empty
        // notification for it.
        val channel =
            NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(channel)
        val notification =
            Notification.Builder(applicationContext, channelId).build()
        // The notification id is derived from channelId's hash, so the same channel always reuses
        // the same id.
        startForeground(channelId.hashCode(), notification)
    } else {
        startForeground(channelId.hashCode(), Notification())
    }
}

fun Context.startMyService(intent: Intent) {
    // Pinning the package keeps the intent resolving only to this app's components.
    intent.setPackage(packageName)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundService(intent)
    } else {
        startService(intent)
    }
}
