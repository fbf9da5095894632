/*
 * Fetches an update description as JSON over HTTP on a background thread. It compares the JSON's
 * versionCode with the installed app's and reports exactly one outcome to a Callback on the main
 * thread. A non-200 status, malformed JSON, a missing versionCode or any other throwable goes to
 * onError, not onNoUpdate. When the remote code is newer, the update is forced if the JSON sets
 * forceUpdate or the installed code is below minSupportedVersionCode.
 */
package com.calririx.app.update

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * 检查远程的 docs/update.json。
 * 读取成功后再和当前 versionCode 比较；失败时回调 error（网络异常不算"无更新"）。
 */
object UpdateChecker {

    private const val TAG = "CalriRix-Update"
    private const val UPDATE_JSON_URL = "https://updates.example/calririx/docs/update.json"
    private const val PLATFORM = "android"

    interface Callback {
        fun onUpdateAvailable(info: UpdateInfo, forced: Boolean)
        fun onNoUpdate()
        fun onError(message: String)
    }

    fun check(context: Context, callback: Callback) {
        // Only the application context reaches the background thread.
        val appContext = context.applicationContext
        thread(name = "update-check") {
            var conn: HttpURLConnection? = null
            try {
                // The system property calririx.update.url points the check at another server.
                val url = URL(System.getProperty("calririx.update.url") ?: UPDATE_JSON_URL)
                conn = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8_000
                    readTimeout = 8_000
                    instanceFollowRedirects = true
                    setRequestProperty("Accept", "application/json")
                }
                // Reading responseCode sends the request; because redirects are followed, the
                // status checked is the final one.
                val code = conn.responseCode
                if (code != HttpURLConnection.HTTP_OK) {
                    throw IllegalStateException("HTTP $code")
                }
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(text)

                val remoteVersionCode = json.getInt("versionCode")
                val localVersionCode = localVersionCode(appContext)

                // An equal version counts as no update: remote 42 and local 42 give onNoUpdate.
                if (remoteVersionCode <= localVersionCode) {
                    post { callback.onNoUpdate() }
                    return@thread
                }

                val minSupported = json.optInt("minSupportedVersionCode", 0)
                val explicitForced = json.optBoolean("forceUpdate", false)
                // For example, local 10 with minSupportedVersionCode 12 is forced even when
                // forceUpdate is false.
                val forced = explicitForced || localVersionCode < minSupported
                val info = UpdateInfo(
                    versionCode = remoteVersionCode,
                    versionName = json.optString("versionName", remoteVersionCode.toString()),
                    forced = forced,
                    minSupportedVersionCode = minSupported,
                    releaseNotes = json.optString("releaseNotes", ""),
                    packageUrl = json.optString(PLATFORM + "Url", "")
                )
                post { callback.onUpdateAvailable(info, forced) }
            } catch (t: Throwable) {
                Log.w(TAG, "check failed: ${t.message}")
                post { callback.onError(t.message ?: "更新检查失败") }
            } finally {
                // Runs after every outcome, including the early return for no update.
                conn?.disconnect()
            }
        }
    }

    private fun localVersionCode(context: Context): Int = try {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // toInt keeps only the low 32 bits of the long version code.
            pi.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            pi.versionCode
        }
    } catch (_: Throwable) {
        // If the package lookup throws, the local version is taken as 1.
        1
    }

    private fun post(action: () -> Unit) {
        // Callbacks run on the main looper, so they may touch UI.
        Handler(Looper.getMainLooper()).post(action)
    }
}
