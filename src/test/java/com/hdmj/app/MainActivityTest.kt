/*
 * Drives each hdmj/app and hdmj/download method through the same send path a Dart call would take.
 * It then checks the reply and side effects through Robolectric: launcher entries from the package
 * manager, intents popped from the activity's shadow, codecs in the shadow codec list, and
 * MediaStore rows via the content resolver. The activity is created lazily on first use in each
 * case. The file helper writes "hello" into the cache directory, and the save and open cases read
 * it back.
 */
package com.hdmj.app

import android.app.ActivityManager
import android.content.Intent
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers
import java.io.File
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val key = "0123456789abcdef"
    /**
     * AES/ECB/PKCS5Padding encryption of "secret" with the 16-byte key, which decryptAesEcb must
     * reverse.
     */
    private val encrypted by lazy {
        Cipher.getInstance("AES/ECB/PKCS5Padding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"))
            doFinal("secret".toByteArray())
        }
    }

    private fun app(method: String, vararg arguments: Pair<String, Any?>) = activity.send("hdmj/app", method, mapOf(*arguments))

    /**
     * The download channel answers with a map for success and failure alike; any other reply would
     * fail this cast.
     */
    private fun save(vararg arguments: Pair<String, Any?>) =
        activity.send("hdmj/download", "saveToPublicDownloads", mapOf(*arguments)).value as Map<*, *>

    private fun file(name: String) = File(activity.cacheDir, name).apply { writeText("hello") }

    /**
     * Removes and returns the oldest started intent not yet read, or null when there is none.
     */
    private fun startedIntent() = shadowOf(activity).nextStartedActivity

    @Test
    fun changeIconSwitchesTheLauncherEntry() {
        assertNull(app("changeIcon", "name" to "red").value)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(activity.packageName)
        val entries = activity.packageManager.queryIntentActivities(launcher, 0)
        // After the switch, only RedActivity answers the launcher intent.
        assertEquals(listOf("com.hdmj.app.RedActivity"), entries.map { it.activityInfo.name })
    }

    @Test
    fun getCurrentIconAnswersTheCodeThatChangeIconTook() {
        for (code in listOf("xg", "as")) {
            app("changeIcon", "name" to code)
            assertEquals(code, app("getCurrentIcon").value)
        }
        app("changeIcon", "name" to "unknown")
        // An unknown name leaves getCurrentIcon answering "tk".
        assertEquals("tk", app("getCurrentIcon").value)
    }

    @Test
    fun decryptAesEcb() {
        val reply = app("decryptAesEcb", "bytes" to encrypted, "key" to key)
        assertEquals("secret", String(reply.value as ByteArray))
    }

    @Test
    fun decryptAesEcbErrors() {
        // A missing key gives INVALID_ARGS; a wrong key fails the decryption and gives
        // DECRYPT_ERROR.
        assertEquals("INVALID_ARGS", app("decryptAesEcb", "bytes" to encrypted).errorCode)
        assertEquals("DECRYPT_ERROR", app("decryptAesEcb", "bytes" to encrypted, "key" to "fedcba9876543210").errorCode)
    }

    @Test
    fun shareTextStartsAChooser() {
        assertEquals(true, app("shareText", "text" to "hi", "title" to "Share").value)
        val chooser = startedIntent()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("hi", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Share", send.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun supportsHevcOnlyWithAHardwareDecoder() {
        // Registers one 1920x1080 HEVC decoder with the shadow codec list, marked
        // hardware-accelerated or not.
        fun addHevcDecoder(name: String, hardware: Boolean) = ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsHardwareAccelerated(hardware).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080))
                    .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
            ).build()
        )
        addHevcDecoder("c2.android.hevc.decoder", false)
        // A software decoder alone is not enough.
        assertEquals(false, app("supportsHevc").value)
        ShadowMediaCodecList.reset() // MediaCodecList reads the codecs once; a device's list doesn't change
        addHevcDecoder("c2.android.hevc.decoder", false)
        addHevcDecoder("c2.vendor.hevc.decoder", true)
        // One hardware decoder among them makes the answer true.
        assertEquals(true, app("supportsHevc").value)
    }

    @Test
    fun openFileViewsTheFileThroughTheFileProvider() {
        // The view type must equal the mimeType passed, which the unknown extension could not
        // supply.
        assertEquals(true, app("openFile", "path" to file("notes.zzz").path, "mimeType" to "text/plain").value)
        val view = startedIntent()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("com.hdmj.app.fileprovider", view.data!!.authority)
        assertEquals("text/plain", view.type)
    }

    @Test
    fun openFileRefusesABlankOrMissingPath() {
        assertEquals(false, app("openFile", "path" to " ").value)
        assertEquals(false, app("openFile", "path" to "/no/such/file.txt").value)
        // Neither refusal starts an activity.
        assertNull(startedIntent())
    }

    @Test
    fun getProcessMemoryClass() {
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setMemoryClass(256)
        assertEquals(256, app("getProcessMemoryClass").value)
    }

    @Test
    fun installApkViewsThePackageThroughTheFileProvider() {
        assertNull(app("installApk", "path" to file("update.apk").path).value)
        val view = startedIntent()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/vnd.android.package-archive", view.type)
        assertEquals("com.hdmj.app.fileprovider", view.data!!.authority)
        // A saved file's path here is a content URI string, and installApk passes it on unchanged
        // as the intent's data.
        val saved = save("sourcePath" to file("update.apk").path, "fileName" to "update.apk", "mimeType" to "application/octet-stream")["path"] as String
        app("installApk", "path" to saved)
        assertEquals(Uri.parse(saved), startedIntent().data)
    }

    @Test
    fun saveToPublicDownloadsCopiesTheFileIntoDownloads() {
        val reply = save("sourcePath" to file("source.txt").path, "fileName" to "saved.txt", "mimeType" to "text/plain")
        assertEquals(true, reply["ok"])
        // The path reply parses as a URI that the resolver can open and query.
        val uri = Uri.parse(reply["path"] as String)
        val resolver = activity.contentResolver
        assertEquals("hello", resolver.openInputStream(uri)!!.reader().readText())
        resolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("saved.txt", it.getString(0))
        }
    }

    @Test
    fun saveToPublicDownloadsWithoutFileName() {
        // Without fileName, the reply is a failure map rather than an error.
        assertEquals(mapOf("ok" to false, "error" to "invalid arguments"), save("sourcePath" to file("source.txt").path))
    }

    @Test
    fun legacySaveBelowAndroid10KeepsBothFilesOfOneName() {
        // Forcing SDK_INT to 28 sends the save down its pre-Android-10 branch, which writes plain
        // files.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        val source = file("source.txt").path
        val paths = List(2) { save("sourcePath" to source, "fileName" to "saved.txt")["path"] as String }
        // The second save of the same name gets " (1)" before the extension, and both files keep
        // the content.
        assertEquals(listOf("saved.txt", "saved (1).txt"), paths.map { File(it).name })
        paths.forEach { assertEquals("hello", File(it).readText()) }
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        for (channel in listOf("hdmj/app", "hdmj/channel", "hdmj/download")) {
            // Each of the three channels answers notImplemented for a method it does not know.
            assertTrue(activity.send(channel, "unknown").notImplemented)
        }
    }
}
