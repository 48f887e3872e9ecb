/*
 * Exercises small utilities in one pass: hashing and time formatting in DeviceUtils, the
 * SharedPreferencesDelegate property delegate, enum lookups, the low-memory check and
 * startMyService. Steps that change global state, such as the default time zone, restore it in a
 * finally block so other tests keep their zone.
 */
package com.media.systemadsolution

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import com.media.systemadsolution.ad.AdSpace
import com.media.systemadsolution.net.ServerAddress
import com.media.systemadsolution.util.DeviceUtils
import com.media.systemadsolution.util.SharedPreferencesDelegate
import com.media.systemadsolution.util.SystemInfoUtil
import com.media.systemadsolution.util.startMyService
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() = TestBackend.start()

    /**
     * Each delegate uses its property name as the key unless a key is given. Double has no
     * SharedPreferences type, so bad throws on both read and write.
     */
    private class Prefs(c: Context) {
        var i by SharedPreferencesDelegate(c, "t", 1)
        var l by SharedPreferencesDelegate(c, "t", 2L)
        var f by SharedPreferencesDelegate(c, "t", 3f)
        var b by SharedPreferencesDelegate(c, "t", false)
        var s by SharedPreferencesDelegate(c, "t", "d", key = "str", commit = true)
        var set by SharedPreferencesDelegate(c, "t", setOf("a"))
        var bad by SharedPreferencesDelegate(c, "t", 1.0)
    }

    @Test
    fun helpers() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DeviceUtils.md5("abc"))
        // Both hashes come out as 32 lowercase hex characters, including the one for a non-ASCII
        // character.
        assertEquals("66ddcd97cfdeabb2f6fb8a999b4bc76f", DeviceUtils.md5("\u00e9"))
        val tz = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            assertEquals("1970-01-01 00:00:01", DeviceUtils.millisecondToLocalTime(1000))
            assertEquals("1970-01-02 00:00", DeviceUtils.secondsToLocalTime(86400, "yyyy-MM-dd HH:mm"))
            // 2147483648 seconds is beyond the Int range, so secondsToLocalTime must take a Long
            // to reach 2038-01-19 03:14:08 UTC.
            assertEquals("2038-01-19 03:14:08", DeviceUtils.secondsToLocalTime(2147483648))
        } finally { TimeZone.setDefault(tz) }

        val p = Prefs(app)
        assertEquals(listOf(1, 2L, 3f, false, "d", setOf("a")), listOf(p.i, p.l, p.f, p.b, p.s, p.set))
        p.i = 10; p.l = 20L; p.f = 1.5f; p.b = true; p.s = "v"; p.set = setOf("x", "y")
        assertEquals(mapOf("i" to 10, "l" to 20L, "f" to 1.5f, "b" to true, "str" to "v", "set" to setOf("x", "y")),
            app.getSharedPreferences("t", Context.MODE_PRIVATE).all)
        assertThrows(IllegalStateException::class.java) { p.bad }
        assertThrows(IllegalStateException::class.java) { p.bad = 2.0 }

        // fromCode ignores case and throws IllegalArgumentException for an unknown code. fromUrl
        // falls back to REL for an unknown URL.
        assertEquals(AdSpace.AVOD010, AdSpace.fromCode("avod010"))
        assertThrows(IllegalArgumentException::class.java) { AdSpace.fromCode("AVOD999") }
        assertEquals(listOf(ServerAddress.DEV, ServerAddress.PRE, ServerAddress.REL),
            listOf(ServerAddress.DEV.url, ServerAddress.PRE.url, "https://other").map { ServerAddress.fromUrl(it) })

        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        // The low-memory threshold sits at exactly 1 GiB: one byte less counts as low, while 1 shl
        // 30 does not.
        am.setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = (1L shl 30) - 1 })
        assertEquals(true, SystemInfoUtil.isLowMemoryDevice(app))
        am.setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 1L shl 30 })
        assertEquals(false, SystemInfoUtil.isLowMemoryDevice(app))

        shadowOf(app).clearStartedServices()
        // startMyService replaces the intent's package with the app's own and keeps the action.
        app.startMyService(Intent("some.ACTION").setPackage("com.other"))
        val started = shadowOf(app).nextStartedService
        assertEquals("some.ACTION" to app.packageName, started.action to started.`package`)
    }
}
