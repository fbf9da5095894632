/*
 * Downloads an update APK on a background thread into app-specific external storage and reports
 * download progress to a listener. It then checks the file's zip header, package name and signing
 * certificates against the installed app. Only if every check passes does it hand the file to the
 * system installer through a FileProvider content URI. Every listener callback is posted to the
 * main looper. Any exception thrown in the download thread ends in onError with the exception
 * message.
 */
package com.calririx.app.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * 下载安装包并调起系统安装器。
 * 安装经 [FileProvider] 授予临时读权限。
 */
object UpdateInstaller {

    /**
     * Callbacks arrive on the main thread. onInstallStarted fires only when the installer activity
     * actually launched.
     */
    interface Listener {
        fun onProgress(percent: Int)
        fun onInstallStarted()
        fun onError(message: String)
    }

    private const val TAG = "CalriRix-Update"

    fun downloadAndInstall(context: Context, url: String, listener: Listener) {
        // The thread keeps only the application context, so a calling Activity is not held for the
        // whole download.
        val app = context.applicationContext
        thread(name = "update-download") {
            var conn: HttpURLConnection? = null
            try {
                if (url.isBlank()) throw IllegalStateException("安装包地址为空")
                val dir = File(app.getExternalFilesDir(null) ?: error("外部存储不可用"), "update").apply { mkdirs() }
                // The file name is fixed, so each download truncates and overwrites the previous
                // file.
                val apk = File(dir, "calririx-update.apk")
                conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10000
                    readTimeout = 15000
                    instanceFollowRedirects = true
                }
                val code = conn.responseCode
                if (code != HttpURLConnection.HTTP_OK) error("HTTP $code")
                // An unknown length (-1) becomes 0, which turns off progress reporting but still
                // allows the download.
                val total = conn.contentLengthLong.coerceAtLeast(0L)
                conn.inputStream.use { input ->
                    apk.outputStream().use { out ->
                        val buf = ByteArray(65536)
                        var downloaded = 0L
                        var lastPercent = -1
                        while (true) {
                            val n = input.read(buf)
                            if (n == -1) break
                            out.write(buf, 0, n)
                            downloaded += n
                            if (total > 0) {
                                // Multiplying before dividing keeps integer precision; for
                                // example, 5,000,000 of 20,000,000 bytes gives 25.
                                val p = (downloaded * 100 / total).toInt()
                                // Only changed percentages are posted, which limits main-thread
                                // messages to about 101.
                                if (p != lastPercent) {
                                    lastPercent = p
                                    post { listener.onProgress(p) }
                                }
                            }
                        }
                    }
                }
                // The checks run from cheapest to most expensive, and any failure throws into the
                // catch below.
                if (apk.length() <= 0L) error("安装包为空")
                if (!isValidApk(apk)) error("安装包无效（非 APK 文件）")
                if (!isSignedLikeThisApp(app, apk)) error("安装包签名与当前应用不一致")
                // A false result means startInstall has already reported its own error.
                if (startInstall(app, apk, listener)) {
                    post { listener.onInstallStarted() }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "download failed: ${t.message}")
                post { listener.onError(t.message ?: "下载失败") }
            } finally {
                // This runs on success and failure alike; conn is still null if the failure came
                // before the connection opened.
                conn?.disconnect()
            }
        }
    }

    private fun post(block: () -> Unit) {
        // The Handler is bound to the main looper, so this works when called from the download
        // thread.
        Handler(Looper.getMainLooper()).post(block)
    }

    /** APK 本质为 zip 容器，文件头应为 `PK`（0x504B）。 */
    private fun isValidApk(file: File): Boolean {
        if (file.length() < 4L) return false
        return file.inputStream().use { input ->
            val head = ByteArray(2)
            if (input.read(head) != 2) return false
            // The bytes are compared as signed values; 0x50 and 0x4B are positive, so toInt
            // matches them directly.
            head[0].toInt() == 0x50 && head[1].toInt() == 0x4B
        }
    }

    /** 安装包须与当前应用同包名，且由同一签名证书（或其轮换历史）签署。 */
    @Suppress("DEPRECATION")
    private fun isSignedLikeThisApp(context: Context, apk: File): Boolean {
        val pm = context.packageManager
        // On API 28 and later, signing info includes the certificate rotation history; older
        // releases only expose legacy signatures.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        val archive = pm.getPackageArchiveInfo(apk.absolutePath, flags) ?: return false
        if (archive.packageName != context.packageName) return false
        val installed = pm.getPackageInfo(context.packageName, flags)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val archiveSigning = archive.signingInfo ?: return false
            val installedSigning = installed.signingInfo ?: return false
            val current = installedSigning.apkContentsSigners.map { it.toCharsString() }.toSet()
            if (current.isEmpty()) return false
            // A multi-signer APK has no rotation history, so its signer set must equal the
            // installed app's set exactly.
            if (archiveSigning.hasMultipleSigners()) {
                return archiveSigning.apkContentsSigners.map { it.toCharsString() }.toSet() == current
            }
            // A single-signer archive passes if any certificate in its lineage is a current signer
            // of the installed app, which lets rotated keys through.
            return archiveSigning.signingCertificateHistory.any { it.toCharsString() in current }
        }
        val archiveSigs = archive.signatures?.map { it.toCharsString() }?.toSet() ?: return false
        val installedSigs = installed.signatures?.map { it.toCharsString() }?.toSet() ?: return false
        // Before API 28 the check is exact, non-empty set equality.
        return archiveSigs.isNotEmpty() && archiveSigs == installedSigs
    }

    private fun startInstall(context: Context, apk: File, listener: Listener): Boolean {
        // getUriForFile throws if no provider with this authority covers the file; the caller's
        // catch turns that into onError.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // This flag is required because the activity is started from a non-Activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // It gives the installer temporary read access to the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "no package installer: ${e.message}")
            post { listener.onError("未找到应用安装器") }
            false
        }
    }
}
