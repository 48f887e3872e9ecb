/*
 * Helpers that ask the package manager and activity manager about installed apps, their components
 * and running processes, mostly as extensions that query through the receiving Context. Most
 * lookups catch the failure and return a fallback value (false, null, 0, -1 or an empty string)
 * instead of throwing. A caller therefore cannot tell "absent" from "lookup failed" by the result
 * alone. The functions share no state apart from the log tag and can be called in any order.
 */
package com.media.systemadsolution.util

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build

import androidx.annotation.Keep
import androidx.annotation.RequiresPermission

private const val TAG = "PackageUtils"

/**
 * Picks the newest route the running API level offers. The result stays the empty string if a
 * reflective call throws or its result does not cast to String, because the cast runs inside the
 * try.
 */
fun getAppProcessName(): String {
    var processName: String = ""
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        processName = Application.getProcessName()
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        // Before P there is no public API, so ask ActivityThread through reflection
        try {
            processName = Reflector.on("android.app.ActivityThread").method("currentProcessName").call() as String
            SkyLog.d(TAG, "getAppProcessName: $processName")
        } catch (ex: Exception) {
            SkyLog.e(TAG, "getAppProcessName error", ex)
        }
    } else {
        // On API levels below 18, ActivityThread's currentPackageName is called instead of
        // currentProcessName, with the same empty-string fallback.
        try {
            processName = Reflector.on("android.app.ActivityThread").method("currentPackageName").call() as String
            SkyLog.d(TAG, "getAppProcessName: $processName")
        } catch (ex: Exception) {
            SkyLog.e(TAG, "getAppProcessName error", ex)
        }
    }
    return processName
}

/**
 * Flags 0 requests no extra package data, since only presence matters; NameNotFoundException is
 * the only signal for "not installed".
 */
fun Context.isPackageExist(packageName: String): Boolean {
    try {
        packageManager.getPackageInfo(packageName, 0)
        return true
    } catch (e: PackageManager.NameNotFoundException) {
        return false
    }
}

@Keep
fun Context.isSystemApp(packageName: String): Boolean {
    try {
        // A null PackageInfo or ApplicationInfo collapses to flags 0, which reads as "not a system
        // app". For example, flags 0x81 has FLAG_SYSTEM (0x1) set and yields true.
        val flags = packageManager.getPackageInfo(packageName, 0)?.applicationInfo?.flags ?: 0
        return (flags and ApplicationInfo.FLAG_SYSTEM) != 0
    } catch (e: PackageManager.NameNotFoundException) {
        return false
    }
}

fun Context.getAppName(pkgName: String): String {
    try {
        val info = packageManager.getPackageInfo(pkgName, 0)
        return info.applicationInfo?.loadLabel(packageManager).toString()

    } catch (e: PackageManager.NameNotFoundException) {
        // Resources.NotFoundException from loading the label is also caught, so a package with a
        // broken label resource yields the empty string, the same as a missing package.
        SkyLog.e(TAG, "getAppName error", e)
    } catch (e: Resources.NotFoundException) {
        SkyLog.e(TAG, "getAppName error", e)
    }
    return ""
}

fun Context.getAppIcon(pkgName: String): Drawable? {
    try {
        val info = packageManager.getPackageInfo(pkgName, 0)
        info.applicationInfo?.let {
            return it.loadIcon(packageManager)
        }
        return null
    } catch (e: PackageManager.NameNotFoundException) {
        SkyLog.e(TAG, "getAppIcon error", e)
        return null
    }
}

fun Context.getAppVersionCode(pkgName: String): Int {
    try {
        val info = packageManager.getPackageInfo(pkgName, 0)
        // A return of 0 is also what a missing package produces, so 0 cannot be read as a real
        // version code.
        return info.versionCode
    } catch (e: PackageManager.NameNotFoundException) {
        return 0
    }
}

fun Context.getAppVersionName(pkgName: String): String {
    try {
        val info = packageManager.getPackageInfo(pkgName, 0)
        // A package that declares no versionName gives "", which looks the same as a missing
        // package.
        return info.versionName ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        return ""
    }
}

fun Context.getTargetSdkVersion(): Int {
    try {
        // Looks up this app itself through the context's own packageName; -1 marks a failed
        // lookup.
        return packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).targetSdkVersion
    } catch (e: PackageManager.NameNotFoundException) {
        return -1
    }
}

fun Context.isActivityExist(packageName: String, activityName: String): Boolean {
    try {
        // Builds an explicit component intent and lets the package manager resolve it; any
        // exception, not only a missing package, gives false.
        val intent = Intent().apply { setClassName(packageName, activityName) }
        return intent.resolveActivityInfo(packageManager, PackageManager.MATCH_DEFAULT_ONLY) != null
    } catch (e: Exception) {
        return false
    }
}

fun Context.isActivityExistAndExport(packageName: String, activityName: String): Boolean {
    try {
        val intent = Intent().apply { setClassName(packageName, activityName) }
        // An unresolvable component returns false before the exported flag is read, so true needs
        // both a resolved activity and exported set.
        val info = intent.resolveActivityInfo(packageManager, PackageManager.MATCH_DEFAULT_ONLY) ?: return false
        return info.exported
    } catch (e: Exception) {
        return false
    }
}

fun Context.isActivityExist(intent: Intent): Boolean {
    try {
        // The caller builds the intent, so an implicit intent resolves to whichever activity
        // matches best; null means nothing handles it.
        return intent.resolveActivityInfo(packageManager, PackageManager.MATCH_DEFAULT_ONLY) != null
    } catch (e: Exception) {
        return false
    }
}

fun Context.isActivityExist(action: String): Boolean {
    try {
        val intent = Intent(action)
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT. The result is
        // true when at least one such activity handles the action.
        val list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return list.isNotEmpty()
    } catch (e: Exception) {
        return false
    }
}

fun Context.isServiceExist(actionName: String): Boolean {
    try {
        val intent = Intent(actionName)
        val list = packageManager.queryIntentServices(intent, PackageManager.GET_SERVICES)
        return list.size > 0
    } catch (e: Exception) {
        SkyLog.e(TAG, "isServiceExist error", e)
        return false
    }
}

/**
 * When several services handle the action, the first entry of the query result wins; "" means none
 * matched or the query threw.
 */
fun Context.getServicePackageName(actionName: String): String {
    try {
        val intent = Intent(actionName)
        val list = packageManager.queryIntentServices(intent, PackageManager.GET_SERVICES)
        if (list.size > 0) {
            return list[0].serviceInfo.packageName
        }
        return ""
    } catch (e: Exception) {
        SkyLog.e(TAG, "getServicePackageName error", e)
    }
    return ""
}

/**
 * Only a process named exactly packageName matches, so a secondary process named "pkg:x" does not.
 * A miss or an empty process list returns a freshly built RunningAppProcessInfo instead of null,
 * so callers must inspect its fields to detect a miss.
 */
@RequiresPermission(allOf = ["android.permission.GET_TASKS", "android.permission.REAL_GET_TASKS"], conditional = true)
fun Context.getAppProcessInfo(packageName: String): ActivityManager.RunningAppProcessInfo {
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val runningProcesses = activityManager.runningAppProcesses
    if (runningProcesses.isNullOrEmpty()) {
        SkyLog.e(TAG, "isAppRunning: runningProcesses is null")
        return ActivityManager.RunningAppProcessInfo()
    }
    runningProcesses.forEach {
        if (it.processName == packageName) {
            return it
        }
    }
    return ActivityManager.RunningAppProcessInfo()
}

fun Context.isServiceRunning(serviceName: String): Boolean {
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Int.MAX_VALUE asks for every running service. Only the class name is compared, so services
    // named "com.a.Svc" in two different packages both match.
    val runningServices = activityManager.getRunningServices(Int.MAX_VALUE) ?: return false
    runningServices.forEach {
        if (serviceName == it.service.className) {
            return true
        }
    }
    return false
}
