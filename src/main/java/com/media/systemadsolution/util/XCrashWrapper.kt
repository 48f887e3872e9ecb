/*
 * Sets up xCrash to capture Java crashes, ANRs and native crashes into a log directory, and turns
 * each captured tombstone into a text report that is sent as an analytics event. The constructor
 * configures and starts xCrash, and all three crash callbacks route to sendThenRenameCrashLog.
 * That method parses the tombstone, submits a native or ANR event, waits, then renames the file
 * from the "tombstone" prefix to "tombstone_handle". checkIfShouldSubmitCrashLog rescans stored
 * tombstones and reprocesses any not yet renamed, so the file name is the only record of which
 * logs were handled.
 */
package com.media.systemadsolution.util

import android.content.Context
import android.os.SystemClock
import com.media.systemadsolution.data.EventReporter
import java.io.File
import java.io.FileWriter
import kotlin.math.min
import org.json.JSONObject
import xcrash.ILogger
import xcrash.TombstoneManager
import xcrash.TombstoneParser
import xcrash.XCrash

/**
 * Building an instance starts xCrash with logDir as a side effect; the object keeps no fields of
 * its own.
 */
class XCrashWrapper(context: Context, logDir: String) {
    init {
        // The start time is used only to log how many milliseconds initialization took.
        val start = SystemClock.uptimeMillis()
        val params: XCrash.InitParameters = XCrash.InitParameters()
        params.setLogDir(logDir)
        // Forwards xCrash's own log output to SkyLog
        params.setLogger(object : ILogger {
            override fun v(tag: String?, msg: String?) {
                SkyLog.v(TAG, "$tag: $msg")
            }

            override fun v(tag: String?, msg: String?, tr: Throwable?) {
                SkyLog.v(TAG, "$tag: $msg", tr)
            }

            override fun d(tag: String?, msg: String?) {
                SkyLog.d(TAG, "$tag: $msg")
            }

            override fun d(tag: String?, msg: String?, tr: Throwable?) {
                SkyLog.d(TAG, "$tag: $msg", tr)
            }

            override fun i(tag: String?, msg: String?) {
                SkyLog.i(TAG, "$tag: $msg")
            }

            override fun i(tag: String?, msg: String?, tr: Throwable?) {
                SkyLog.i(TAG, "$tag: $msg", tr)
            }

            override fun w(tag: String?, msg: String?) {
                SkyLog.w(TAG, "$tag: $msg")
            }

            override fun w(tag: String?, msg: String?, tr: Throwable?) {
                SkyLog.w(TAG, "$tag: $msg", tr)
            }

            override fun e(tag: String?, msg: String?) {
                SkyLog.e(TAG, "$tag: $msg")
            }

            override fun e(tag: String?, msg: String?, tr: Throwable?) {
                SkyLog.e(TAG, "$tag: $msg", tr)
            }
        })
        // Java Crash Config
        params.setJavaRethrow(true).setJavaLogCountMax(3).setJavaDumpAllThreadsWhiteList(
            arrayOf(
                "^com\\.media\\.systemadsolution$",
                "^Signal Catcher$",
                "^Jit thread pool$",
                ".*(R|r)ender.*",
                ".*Chrome.*"
            )
        ).setJavaDumpAllThreadsCountMax(5)
            .setJavaCallback { logPath: String?, emergency: String? ->
                /**crash回调 */
                SkyLog.i(TAG, "java crash log path: $logPath, emergency: $emergency")
                // All three callbacks pass both the log path and the emergency text to the same
                // handler, so Java, ANR and native logs share one reporting and renaming path.
                sendThenRenameCrashLog(logPath, emergency)
            }
        // ANR Config
        params.setAnrRethrow(true).setAnrLogCountMax(3)
            .setAnrCheckProcessState(false) // Do not check process state when dumping trace
            .setAnrCallback { logPath: String?, emergency: String? ->
                SkyLog.i(TAG, "anr crash log path: $logPath, emergency: $emergency")
                sendThenRenameCrashLog(logPath, emergency)
            }
        // NATIVE Crash Config
        params.setNativeRethrow(true).setNativeLogCountMax(3).setNativeDumpAllThreadsWhiteList(
            arrayOf(
                "^com\\.media\\.systemadsolution$",
                "^Signal Catcher$",
                "^Jit thread pool$",
                ".*(R|r)ender.*",
                ".*Chrome.*"
            )
        )
            .setNativeDumpAllThreadsCountMax(5)
            .setNativeCallback { logPath: String?, emergency: String? ->
                SkyLog.i(TAG, "native crash log path: $logPath, emergency: $emergency")
                sendThenRenameCrashLog(logPath, emergency)
            }
        // some common Config
        params.setPlaceholderCountMax(2).setPlaceholderSizeKb(256)
            .setLogFileMaintainDelayMs(20 * 1000) // 20 S延时处理本地异常文件

        // The return code of XCrash.init is only logged, so a failed init still leaves the object
        // constructed.
        val ret = XCrash.init(context, params)
        SkyLog.i(TAG, "xcrash init ret:" + ret + " cost:" + (SystemClock.uptimeMillis() - start))
    }

    /**
     * Works only from what TombstoneParser.parse returns. Any exception while parsing, building
     * the report or submitting returns before the rename, so the file keeps its "tombstone" name
     * and a later checkIfShouldSubmitCrashLog call processes it again.
     */
    private fun sendThenRenameCrashLog(logPath: String?, emergency: String?) {
        val logsMap: Map<String?, Any?>
        var crashReport: String
        try {
            logsMap = TombstoneParser.parse(logPath, emergency)
            // Keys absent from the parsed map are rendered as the text "null" by the string
            // templates.
            crashReport = """
                 {Manufacturer:${logsMap["Manufacturer"]}},
                 {Brand:${logsMap["Brand"]}},
                 {Model:${logsMap["Model"]}},
                 {ABI:${logsMap["ABI"]}},
                 {ABI list:${logsMap["ABI list"]}},
                 {API level:${logsMap["API level"]}},
                 {pname:${logsMap["pname"]}},
                 {tname:${logsMap["tname"]}},
                 {pid:${logsMap["pid"]}},
                 {tid:${logsMap["tid"]}},
                 {Crash time:${logsMap["Crash time"]}},
                 {java stacktrace:${logsMap["java stacktrace"]}},
                 """.trimIndent()

            // Only "native" and "anr" types submit an event; any other crash type, such as a Java
            // crash, is just renamed and logged.
            if (logsMap["Crash type"] == "native") {
                crashReport += """
     {signal:${logsMap["signal"]}},
     {Abort message:${logsMap["Abort message"]}},
     {xcrash error:${logsMap["xcrash error"]}},
     {xcrash error debug:${logsMap["xcrash error debug"]}},
     {backtrace:${logsMap["backtrace"]}},
     {stack:${logsMap["stack"]}},
     """.trimIndent()
                submitAppNativeCrashEvent(
                    logsMap["signal"] as String?,
                    logsMap["Abort message"] as String?,
                    logsMap["backtrace"] as String?,
                    crashReport
                )
            } else if (logsMap["Crash type"] == "anr") {
                crashReport += """
     {other threads:${logsMap["other threads"]}},
     {stack:${logsMap["stack"]}},
     """.trimIndent()
                // The ANR's Java stack trace is passed as error_type, with an empty string when
                // the map has none.
                submitAppAnrEvent(logsMap["java stacktrace"] as String? ?: "", crashReport)
            }
            try {
                // Blocks the calling thread for 500 ms after submission and before the rename; an
                // interrupt is only printed and does not stop the rename.
                Thread.sleep(500L)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            SkyLog.e(TAG, "sendThenRenameCrashLog:", e)
            return
        }
        try {
            if (logPath != null) {
                val f = File(logPath)
                val dir = f.parentFile
                val name = f.name
                // For example, "tombstone_0001.anr.xcrash" becomes
                // "tombstone_handle_0001.anr.xcrash". replace changes every "tombstone" in the
                // name, and the result of renameTo is not checked, so a failed rename leaves the
                // log to be sent again.
                f.renameTo(File(dir, name.replace(LOG_PREFIX, LOG_HANDLE_PREFIX)))
            }
        } catch (e: Exception) {
            SkyLog.e(TAG, "sendThenRenameCrashLog:", e)
            return
        }
        try {
            // logsMap is always assigned here, because the parse-failure path has already
            // returned.
            SkyLog.e(TAG, logsMap["Crash type"].toString() + ": crashReport:" + crashReport)
        } catch (e: Exception) {
            SkyLog.e(TAG, "sendThenRenameCrashLog:", e)
        }
    }

    /**
     * Writes the parsed tombstone as JSON to debug.json in xCrash's log directory, overwriting any
     * earlier content. Errors are logged through android.util.Log, and the writer is closed in
     * finally with close errors ignored.
     */
    private fun debug(logPath: String?, emergency: String?) {
        // write crash info to the debug.json
        val f = File(XCrash.getLogDir() + "/debug.json")
        var fw: FileWriter? = null

        try {
            f.createNewFile()
            fw = FileWriter(f, false)

            val map = TombstoneParser.parse(logPath, emergency)
            var log: String? = null
            if (map != null) {
                log = JSONObject(map).toString()
            }
            fw.write(log)
        } catch (e: Exception) {
            android.util.Log.d(TAG, "debug failed", e)
        } finally {
            try {
                if (fw != null) {
                    fw.close()
                }
            } catch (e: Exception) {
                /* ignored */
            }
        }
    }

    /**
     * Handles tombstones left from earlier runs. Each file whose name does not start with the
     * handled prefix is processed with a null emergency, so only the file's own content is parsed.
     */
    fun checkIfShouldSubmitCrashLog() {
        val logs = TombstoneManager.getAllTombstones()
        if (logs != null) {
            for (file in logs) {
                val fileName = file.name
                if (!fileName.startsWith(LOG_HANDLE_PREFIX)) {
                    sendThenRenameCrashLog(file.absolutePath, null)
                }
            }
        }
    }

    /**
     * Null signal, abort message and backtrace become empty strings. The backtrace and the report
     * are each cut to their first 8192 characters: a 10000-character backtrace sends characters 0
     * to 8191, and a 500-character one is sent whole.
     */
    fun submitAppNativeCrashEvent(signal: String?, abortMsg: String?, backtrace: String?, crashReason: String) {
        EventReporter.submitEvent("AppNativeCrash", "AdsInfo") {
            put("native_crash_signal", signal.orEmpty())
            put(
                "native_crash_abort_msg",
                abortMsg.orEmpty()
            )

            put(
                "native_crash_backtrace",
                backtrace?.substring(0, min(backtrace.length, 8192))
                    ?: ""
            )
            put(
                "app_crashed_reason",
                crashReason.substring(
                    0,
                    min(crashReason.length, 8192)
                )
            )
        }
    }

    /**
     * The report is truncated to 8192 characters in the same way as the native event.
     */
    fun submitAppAnrEvent(errorType: String, crashReason: String) {
        EventReporter.submitEvent("AppAnrCrashed", "AdsInfo") {
            put("error_type", errorType)
            put(
                "app_crashed_reason",
                crashReason.substring(0, min(crashReason.length, 8192))
            )

        }
    }

    companion object {
        private const val TAG = "XCrashWrapper"
        /**
         * LOG_PREFIX is itself a prefix of LOG_HANDLE_PREFIX, so handled files must be told apart
         * with the longer constant, as checkIfShouldSubmitCrashLog does.
         */
        private const val LOG_PREFIX = "tombstone"
        private const val LOG_HANDLE_PREFIX = "tombstone_handle"

        /**
         * Prefers the app's external files subfolder named logDir, creating it when missing. If
         * getExternalFilesDir returns null, mkdirs fails or a SecurityException is thrown, it
         * returns internal filesDir plus "/" plus logDir, for example ".../files/xcrash". That
         * fallback directory is not created here.
         */
        fun defaultLogDir(context: Context, logDir: String = "xcrash"): String {
            val extDir: File? = context.getExternalFilesDir(logDir)
            if (extDir != null) {
                try {
                    if (!extDir.exists()) {
                        if (extDir.mkdirs()) return extDir.absolutePath else return context.filesDir.absolutePath + "/" + logDir
                    } else {
                        return extDir.absolutePath
                    }
                } catch (e: SecurityException) {
                    SkyLog.e(TAG, "setLogDir failed, use default dir", e)
                }
            }

            return context.filesDir.absolutePath + "/" + logDir
        }
    }
}
