/*
 * Drives the update check, the offer dialog, the download and the install against an HttpServer on
 * the loopback address. Responses are looked up by path in a mutable map, and the checker is
 * pointed at the server through the calririx.update.url system property. Installed and downloaded
 * signatures are set on Robolectric's shadow PackageManager, so the installer's signature
 * comparison sees the values each test chooses. Work on other threads is awaited by running Host
 * in 20 ms steps until a value appears.
 */
package com.calririx.app

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.calririx.app.update.UpdateChecker
import com.calririx.app.update.UpdateInfo
import com.calririx.app.update.UpdateInstaller
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress

/** The update check, dialog, download and install, against an update server on this machine. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Maps a request path to its status code and body; a path that is not in the map gets 404 with
     * an empty body.
     */
    private val served = mutableMapOf<String, Pair<Int, ByteArray>>()
    /**
     * Port 0 lets the system pick a free port, which url reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val (code, body) = served[exchange.requestURI.path] ?: (404 to ByteArray(0))
            // A length of -1 tells HttpServer to send no body; 0 would mean a chunked body.
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * The body starts with the ZIP signature PK\3\4. The installer test compares it with a body
     * that lacks this signature.
     */
    private val apk = "PK\u0003\u0004 calririx".toByteArray()

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun serve(json: String, code: Int = 200) {
        served["/update.json"] = code to json.toByteArray()
        served["/calririx.apk"] = 200 to apk
        // The tests rely on this property to send the update check to this server.
        System.setProperty("calririx.update.url", url("/update.json"))
    }

    /** Also forgets FileProvider's roots, which a new process would not have kept from the last test's folders. */
    @After
    fun stop() {
        server.stop(0)
        System.clearProperty("calririx.update.url")
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun <T> await(value: () -> T?): T {
        // The non-local return leaves as soon as the value is non-null. Otherwise it runs Host for
        // 20 ms, up to 250 times, which is about 5 s of looper time.
        repeat(250) { value()?.let { return it } ?: Host.run(20) }
        // If the value is still null after that, the !! throws and the test fails.
        return value()!!
    }

    /**
     * Skips the dialog passed in as before, so a dialog that is already showing is not mistaken
     * for the new one.
     */
    private fun newDialog(before: Dialog?) = await { (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it !== before } }

    /**
     * The strings are hex-encoded certificate bytes, as Signature(String) expects.
     */
    private fun signedBy(vararg certificates: String) =
        SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(certificates.map(::Signature).toTypedArray()) }

    private fun sign(installed: String, archive: String) {
        val pm = shadowOf(app.packageManager)
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy(installed)
        // The archive info is registered at the path the installer saves the download to, so its
        // signer is the one the comparison reads.
        val path = File(app.getExternalFilesDir(null), "update/calririx-update.apk").absolutePath
        pm.setPackageArchiveInfo(path, PackageInfo().apply { packageName = app.packageName; signingInfo = signedBy(archive) })
    }

    @Test
    fun startOffersTheServedUpdate() {
        // The path is relative to the test's working directory.
        serve(File("docs/update.json").readText())
        Host.launch()
        val offer = newDialog(null)
        assertEquals(app.getString(R.string.update_title), offer.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertTrue(offer.findViewById<TextView>(android.R.id.message)!!.text.startsWith("新版本 1.1"))
        assertEquals(app.getString(R.string.update_later), offer.getButton(AlertDialog.BUTTON_NEGATIVE).text)
    }

    @Test
    fun updateNowAsksForUnknownSourcesThenDownloadsAndInstalls() {
        serve("""{"versionCode":2,"versionName":"1.1","forceUpdate":true,"androidUrl":"${url("/calririx.apk")}"}""")
        sign("ab01", "ab01")
        val activity = Host.launch()
        var offer = newDialog(null)
        assertTrue(offer.findViewById<TextView>(android.R.id.message)!!.text.endsWith(app.getString(R.string.update_forced)))
        // A forced update has no "later" button, so its text is empty.
        assertEquals(null, offer.getButton(AlertDialog.BUTTON_NEGATIVE).text.ifEmpty { null })
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Without install permission, the positive button shows a toast and opens the
        // unknown-sources settings.
        Host.run(20)
        assertEquals(app.getString(R.string.update_unknown_source), ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // After permission is granted, the info dialog's positive button offers the update again.
        activity.findViewById<TextView>(R.id.infoButton)!!.performClick()
        val info = ShadowDialog.getLatestDialog() as AlertDialog
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        offer = newDialog(info)
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val install = await { shadowOf(app).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is shared through FileProvider under its update root, not as a file URI.
        assertEquals("content://com.calririx.app.fileprovider/update/calririx-update.apk", install.data.toString())
    }

    private fun check(json: String, code: Int = 200): String {
        serve(json, code)
        var result: String? = null
        UpdateChecker.check(app, object : UpdateChecker.Callback {
            override fun onUpdateAvailable(info: UpdateInfo, forced: Boolean) {
                result = "${info.versionName} forced=$forced"
            }

            override fun onNoUpdate() {
                result = "no update"
            }

            override fun onError(message: String) {
                result = "error $message"
            }
        })
        return await { result }
    }

    @Test
    fun checkerComparesVersionsAndForcesWhenTold() {
        // A missing versionName is shown as the versionCode, "2".
        assertEquals("1.1 forced=false", check("""{"versionCode":2,"versionName":"1.1"}"""))
        assertEquals("no update", check("""{"versionCode":1}"""))
        assertEquals("2 forced=true", check("""{"versionCode":2,"forceUpdate":true}"""))
        // A minSupportedVersionCode of 2 forces the update even without forceUpdate.
        assertEquals("2 forced=true", check("""{"versionCode":2,"minSupportedVersionCode":2}"""))
        assertEquals("error HTTP 500", check("{}", 500))
        // A JSON without versionCode is reported as an error.
        assertTrue(check("""{"versionName":"1.1"}""").startsWith("error"))
    }

    private fun install(): String {
        var result: String? = null
        UpdateInstaller.downloadAndInstall(app, url("/calririx.apk"), object : UpdateInstaller.Listener {
            override fun onProgress(percent: Int) {}

            override fun onInstallStarted() {
                result = "started"
            }

            override fun onError(message: String) {
                result = message
            }
        })
        return await { result }
    }

    @Test
    fun installerChecksTheFileAndItsSignature() {
        // "{}" is served only to register the APK path and the URL property.
        serve("{}")
        sign("ab01", "cd02")
        served["/calririx.apk"] = 200 to "calririx".toByteArray()
        // A body without the ZIP signature is rejected before any signature check.
        assertEquals("安装包无效（非 APK 文件）", install())
        served["/calririx.apk"] = 200 to apk
        assertEquals("安装包签名与当前应用不一致", install())
        // A signer mismatch starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)
        sign("ab01", "ab01")
        // With matching signers, the install starts and a VIEW intent is sent.
        assertEquals("started", install())
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
    }
}
