/*
 * Context extensions that send drawable and color resource lookups to ContextCompat. ContextCompat
 * resolves them across API levels, so callers need not branch on version.
 */
@file:JvmName("UtilsKt")

package com.media.systemadsolution.util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/**
 * Nullable, because ContextCompat.getDrawable may return null for the given resource.
 */
fun Context.getDrawableEx(@DrawableRes resId: Int): Drawable? {
    return ContextCompat.getDrawable(this, resId)
}

fun Context.getColorEx(@ColorRes resId: Int): Int {
    return ContextCompat.getColor(this, resId)
}
