/*
 * Gathers device, build, display and network facts, mostly recomputed in each getter from system
 * properties, Build fields, system services and network interfaces. Only the user agent is fixed
 * at construction, and countryCode alone holds a settable value. Brand, model and chip try a
 * vendor property, then a plain property, then a Build field, and are trimmed and uppercased;
 * customer does the same without the Build step. deviceSize feeds resolution, and the private
 * getLocalIPAddress feeds localIP.
 */
package com.media.systemadsolution.util

import android.content.Context
import android.graphics.Point
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Display
import android.view.Surface
import android.view.WindowManager
import android.webkit.WebSettings

import androidx.annotation.Keep

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Enumeration
import java.util.Locale

@Keep
open class DeviceInfoImpl(private val context: Context) : IDeviceInfo {
    private val TAG = "DeviceInfoImpl"

    /**
     * Assigned exactly once in init and never changes afterwards.
     */
    final override val userAgent: String

    // Falls back to the setup wizard country when no value has been set
    override var countryCode: String = ""
        get() {
            // Checked on every read, so setting "" brings back the system property fallback.
            return if (field.isEmpty()) {
                SystemPropertiesUtils.get("persist.sys.setupwizard.country")
            } else {
                field
            }
        }

    init {
        // Any exception from WebView's default user agent is logged and replaced by a fixed
        // TV-style string that embeds the current release number.
        userAgent = try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            SkyLog.e(TAG, "getUserAgent", e)
            "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; Android TV) AppleWebKit/537.36 (KHTML, " +
                    "like Gecko) Chrome/120.0.6099.210 TV Safari/537.36"
        }
    }

    private fun getLocalIPAddress(): InetAddress? {
        // Only the active network's legacy type picks the interface: Wi-Fi maps to wlan0, Ethernet
        // to eth0. Any other type, or no active network (nType -1), leaves the name empty, so
        // nothing matches and null is returned.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val nInfo = connectivityManager.activeNetworkInfo
        val nType = if (nInfo != null) {
            nInfo.type
        } else {
            -1
        }
        // If listing interfaces fails, infos stays null and the method falls through to return
        // null.
        var infos: Enumeration<NetworkInterface>? = null
        try {
            infos = NetworkInterface.getNetworkInterfaces()
        } catch (e: Exception) {
            SkyLog.e(TAG, "getLocalIPAddress", e)
        }
        var interfaceName = ""
        if (ConnectivityManager.TYPE_WIFI == nType) {
            interfaceName = "wlan0"
        } else if (ConnectivityManager.TYPE_ETHERNET == nType) {
            interfaceName = "eth0"
        }
        if (infos != null) {
            while (infos.hasMoreElements()) {
                val niFace = infos.nextElement()
                if (interfaceName == niFace.name) {
                    val enumIpAddr = niFace.inetAddresses
                    if (enumIpAddr != null) {
                        while (enumIpAddr.hasMoreElements()) {
                            val inetAddress = enumIpAddr.nextElement()
                            // The first non-loopback IPv4 address on the matched interface is
                            // returned; IPv6 addresses are skipped.
                            if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                                SkyLog.i(TAG, "getLocalIPAddress(), ip = $inetAddress")
                                return inetAddress
                            }
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * At ROTATION_90 or ROTATION_270 the sides swap, so a 1080x1920 reading at ROTATION_90 gives a
     * natural width of 1920.
     */
    private fun getNaturalWidth(rotation: Int, width: Int, height: Int): Int {
        return if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            width
        } else {
            height
        }
    }

    private fun getNaturalHeight(rotation: Int, width: Int, height: Int): Int {
        return if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            height
        } else {
            width
        }
    }

    override val OSVersion: String
        get() {
            return Build.VERSION.RELEASE
        }

    override val appVersion: String
        get() {
            return context.getAppVersionName(context.packageName)
        }

    override val manufacturer: String
        get() {
            // trim { it <= ' ' } drops leading and trailing spaces and control characters before
            // uppercasing with the default locale.
            return Build.MANUFACTURER.trim { it <= ' ' }.uppercase(Locale.getDefault())
        }

    override val brand: String
        get() {
            // Example: if both properties are empty and Build.BRAND is " acme ", the result is
            // "ACME".
            var brand = SystemPropertiesUtils.get("ro.vendor.sky.config.brand")
            if (brand.isEmpty()) {
                brand = SystemPropertiesUtils.get("ro.sky.config.brand")
            }
            if (brand.isEmpty()) {
                brand = Build.BRAND
            }
            return brand.trim { it <= ' ' }.uppercase(Locale.getDefault())
        }

    override val model: String
        get() {
            // Same three-step lookup as brand, with Build.MODEL as the final source.
            var model = SystemPropertiesUtils.get("ro.vendor.sky.config.board")
            if (model.isEmpty()) {
                model = SystemPropertiesUtils.get("ro.sky.config.board")
            }
            if (model.isEmpty()) {
                model = Build.MODEL
            }
            return model.trim { it <= ' ' }.uppercase(Locale.getDefault())
        }

    override val chip: String
        get() {
            var chip = SystemPropertiesUtils.get("ro.vendor.sky.config.core")
            if (chip.isEmpty()) {
                chip = SystemPropertiesUtils.get("ro.sky.config.core")
            }
            if (chip.isEmpty()) {
                chip = Build.HARDWARE
            }
            return chip.trim { it <= ' ' }.uppercase(Locale.getDefault())
        }

    /**
     * customerModel and customerChip return exactly what model and chip compute.
     */
    override val customerModel: String
        get() {
            return model
        }

    override val customerChip: String
        get() {
            return chip
        }

    override val customer: String
        get() {
            // No Build fallback here, so the result is "" when both properties are empty.
            var customer = SystemPropertiesUtils.get("ro.vendor.sky.config.custom_id")
            if (customer.isEmpty()) {
                customer = SystemPropertiesUtils.get("ro.sky.config.custom_id")
            }
            return customer.trim { it <= ' ' }.uppercase(Locale.getDefault())
        }

    override val language: String
        get() = Locale.getDefault().language

    override val deviceSize: IntArray
        get() {
            // Stays {0, 0} if the lookup throws and no display metrics are available.
            val size = intArrayOf(0, 0)
            try {
                val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val display: Display = wm.defaultDisplay
                val rotation = display.rotation
                val point = Point()
                var realWidth: Int
                var realHeight: Int
                // getRealSize includes system decoration areas; the older getSize and width/height
                // paths may report a smaller usable area.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    display.getRealSize(point)
                    realWidth = point.x
                    realHeight = point.y
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    display.getSize(point)
                    realWidth = point.x
                    realHeight = point.y
                } else {
                    realWidth = display.width
                    realHeight = display.height
                }
                size[0] = getNaturalWidth(rotation, realWidth, realHeight)
                size[1] = getNaturalHeight(rotation, realWidth, realHeight)
                return size
            } catch (e: Exception) {
                // The fallback takes DisplayMetrics as they are, with no rotation correction.
                e.printStackTrace()
                val displayMetrics: DisplayMetrics? = if (context.resources != null) {
                    context.resources.displayMetrics
                } else {
                    null
                }
                if (displayMetrics != null) {
                    size[0] = displayMetrics.widthPixels
                    size[1] = displayMetrics.heightPixels
                }
                return size
            }
        }

    override val localIP: String
        get() {
            val localIPAddress = getLocalIPAddress()
            // An empty string means no IPv4 address was found on wlan0 or eth0.
            return if (null == localIPAddress) {
                ""
            } else {
                localIPAddress.hostAddress
            }
        }

    override val mac: String
        get() {
            // Sources are tried in order: the ro.mac property, then MacUtil's hardware address,
            // then MacUtil's file read, whose exceptions are swallowed.
            var mac: String? = SystemPropertiesUtils.get("ro.mac", "")
            if (TextUtils.isEmpty(mac)) {
                mac = MacUtil.getMachineHardwareAddress()
            }
            if (TextUtils.isEmpty(mac)) {
                try {
                    mac = MacUtil.getAddressMacByFile()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return try {
                // Colons are stripped and letters lowercased, so "AA:BB:CC:00:11:22" becomes
                // "aabbcc001122". A mac that is still null throws on !!, which the catch turns
                // into "".
                mac!!.replace(":", "").lowercase(Locale.getDefault())
            } catch (e: Exception) {
                e.printStackTrace()
                SkyLog.d("getMacShortStr", " ")
                ""
            }
        }

    override val deviceName: String
        get() {
            // A null or empty device_name setting falls back to Build.MODEL, unlike model, which
            // is not trimmed or uppercased.
            val deviceName = Settings.Global.getString(context.contentResolver, "device_name")
            return if (deviceName.isNullOrEmpty()) {
                Build.MODEL
            } else {
                deviceName
            }
        }
    override val deviceType: String
        get() {
            return "ANDROIDAPP"
        }
    override val guid: String
        get() {
            return Utils.getDeviceID()
        }

    override val resolution: String
        get() {
            // Natural orientation, width first, for example "1920*1080".
            val size = deviceSize
            return size[0].toString() + "*" + size[1]
        }

    override val screenSize: String
        get() {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dm = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(dm)
            // The diagonal in inches is sqrt((w/xdpi)² + (h/ydpi)²), truncated. For example, 1920
            // and 1080 pixels at 40 dpi give sqrt(48² + 27²) ≈ 55.07, which returns "55".
            val x = Math.pow((dm.widthPixels / dm.xdpi).toDouble(), 2.0)
            val y = Math.pow((dm.heightPixels / dm.ydpi).toDouble(), 2.0)
            val screenInches = Math.sqrt(x + y)
            return screenInches.toInt().toString()
        }
}
