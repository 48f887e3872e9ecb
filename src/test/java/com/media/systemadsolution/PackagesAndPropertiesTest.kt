/*
 * Covers SystemPropertiesUtils, the Utils property readers and the Context package helpers.
 * Properties are changed with Robolectric overrides, and packages are installed into the shadow
 * PackageManager partway through the test, so each assertion depends on the setup lines before it.
 */
package com.media.systemadsolution

import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.media.systemadsolution.util.SystemPropertiesUtils
import com.media.systemadsolution.util.Utils
import com.media.systemadsolution.util.getAppName
import com.media.systemadsolution.util.getAppVersionCode
import com.media.systemadsolution.util.getAppVersionName
import com.media.systemadsolution.util.getServicePackageName
import com.media.systemadsolution.util.isActivityExist
import com.media.systemadsolution.util.isActivityExistAndExport
import com.media.systemadsolution.util.isPackageExist
import com.media.systemadsolution.util.isServiceExist
import com.media.systemadsolution.util.isSystemApp
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties.override

@RunWith(RobolectricTestRunner::class)
class PackagesAndPropertiesTest {
    @Before fun setUp() = TestBackend.start()

    @Test
    fun propertiesAndPackages() {
        SystemPropertiesUtils.set("debug.ad.x", "on")
        assertEquals("on", SystemPropertiesUtils.get("debug.ad.x"))
        // get and getBoolean return the given default when the property is unset.
        assertEquals("dflt", SystemPropertiesUtils.get("debug.ad.none", "dflt"))
        override("debug.ad.flag", "true")
        assertEquals(true to true, SystemPropertiesUtils.getBoolean("debug.ad.flag") to SystemPropertiesUtils.getBoolean("debug.ad.none", true))
        val keys = listOf("custom_id", "brand", "board", "core")
        val read = { listOf(Utils.getCustomerId(), Utils.getBrand(), Utils.getDeviceModel(), Utils.getChip()) }
        // Each Utils getter reads the legacy property and switches to the vendor property once
        // that is set, so custom_id goes from old-custom_id to new-custom_id.
        keys.forEach { override("ro.sky.config.$it", "old-$it") }
        assertEquals(keys.map { "old-$it" }, read())
        keys.forEach { override("ro.vendor.sky.config.$it", "new-$it") }
        assertEquals(keys.map { "new-$it" }, read())

        val app = RuntimeEnvironment.getApplication()
        val other = "com.example.tv"
        // Before installation, every helper answers with an empty value instead of throwing:
        // false, an empty name and version 0.
        assertEquals(listOf(false, false, "", 0, ""), with(app) {
            listOf(isPackageExist(other), isSystemApp(other), getAppName(other), getAppVersionCode(other), getAppVersionName(other))
        })
        // FLAG_SYSTEM on the ApplicationInfo makes isSystemApp true. The label comes from
        // nonLocalizedLabel and the version code from the deprecated versionCode.
        val ai = ApplicationInfo().apply { packageName = other; flags = ApplicationInfo.FLAG_SYSTEM; nonLocalizedLabel = "Example TV" }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = other; applicationInfo = ai; versionName = "2.1"; @Suppress("DEPRECATION") versionCode = 21
        })
        shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            packageName = other; name = "$other.Main"; applicationInfo = ai; exported = true
        })
        assertEquals(listOf(true, true, "Example TV", 21, "2.1"), with(app) {
            listOf(isPackageExist(other), isSystemApp(other), getAppName(other), getAppVersionCode(other), getAppVersionName(other))
        })
        // The app under test itself lacks FLAG_SYSTEM.
        assertEquals(false, app.isSystemApp(app.packageName))

        val own = "${app.packageName}.Avod010AdActivity"
        // The app's own splash activity exists but is not exported, so isActivityExistAndExport
        // needs both conditions. An unknown class gives false for both checks.
        assertEquals(listOf(true, false), listOf(app.isActivityExist(app.packageName, own), app.isActivityExistAndExport(app.packageName, own)))
        assertEquals(listOf(true, true), listOf(app.isActivityExist(other, "$other.Main"), app.isActivityExistAndExport(other, "$other.Main")))
        assertEquals(listOf(false, false), listOf(app.isActivityExist(other, "$other.None"), app.isActivityExistAndExport(other, "$other.None")))

        val action = "media.tv.action.AD.ACTIVITY.MONITOR"
        // The monitor action resolves to a service in this package. An unknown action gives false
        // and an empty package name.
        assertEquals(true to app.packageName, app.isServiceExist(action) to app.getServicePackageName(action))
        assertEquals(false to "", app.isServiceExist("no.such.ACTION") to app.getServicePackageName("no.such.ACTION"))
    }
}
